/*
 * Declares the Pass framework service: state and versions, licences, the pre-V40000 challenge and
 * authentication calls, certificate management and signing, handwriting input, encryption, and
 * access to sub-service binders. Calls that take an IPassListener return nothing themselves, and
 * their outcome arrives later through onResult, while the rest answer directly. Stub registers an
 * in-process implementation under the same name it is registered with in the service manager,
 * which is what lets asInterface find it.
 */
package com.samsung.android.pass;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.samsung.android.authfw.pass.authenticator.IFaceprintManager;
import com.samsung.android.authfw.pass.service.IPassAuthenticate;
import com.samsung.android.authfw.pass.service.ISCloudSyncService;

import java.util.List;

/**
 * The Pass framework service, registered with the service manager as
 * "com.samsung.android.pass.IPassService". Binder interface in the shape AIDL generates; an
 * in-process service extends Stub.
 */
public interface IPassService extends IInterface {

    abstract class Stub extends Binder implements IPassService {
        private static final String DESCRIPTOR = "com.samsung.android.pass.IPassService";

        public Stub() {
            // DESCRIPTOR is the name asInterface queries, so an implementation that skipped this
            // constructor could not be found.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder of this process, or null for another process's binder. */
        public static IPassService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // No proxy is built, so a remote IPassService binder yields null here.
            return iin instanceof IPassService ? (IPassService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    // state and versions
    int getPassVersion() throws RemoteException;

    /**
     * The state is returned as a long, whose meaning is fixed by the service rather than by this
     * interface.
     */
    long getState() throws RemoteException;

    void initialize() throws RemoteException;

    /**
     * Supported authenticators are those the device offers, while getEnabledAuthenticators returns
     * those currently enabled, each named by a type string.
     */
    List<String> getSupportedAuthenticators() throws RemoteException;

    List<String> getEnabledAuthenticators() throws RemoteException;

    /**
     * The type string chooses the authenticator to use in later authentication, and false means
     * the service did not accept it.
     */
    boolean setAuthTypeInAuthenticate(String authenticatorType) throws RemoteException;

    boolean setPreferredAuthenticator(String authenticatorType) throws RemoteException;

    /**
     * authenticator is an integer code, while most other calls here name authenticators by string.
     */
    IPassAuthenticator getAuthenticator(int authenticator) throws RemoteException;

    /**
     * A key-based read of auxiliary string values kept by the service.
     */
    String getStringAux(String key) throws RemoteException;

    // licence, account, registration
    void activateLicense(int licenseId, IPassListener listener) throws RemoteException;

    /**
     * A synchronous check of the same licence ID that activateLicense reports on asynchronously.
     */
    boolean hasPassLicense(int licenseId) throws RemoteException;

    /** Opens a Pass screen: 0 registers an authenticator, 4 confirms the Samsung account. */
    void startPassActivity(int operation, String authenticatorType, IPassListener listener, byte[] data)
            throws RemoteException;

    // bind, authenticate, unbind (before V40000)
    byte[] generateChallenge() throws RemoteException;

    /**
     * operationCode selects the operation and the outcome goes to listener; authenticateArgs is a
     * text argument, as in signEx, continuousSign and discardSignPermissionEx.
     */
    void authenticateOperation(int operationCode, IPassListener listener, String authenticateArgs, byte[] requestData)
            throws RemoteException;

    // certificates and signatures
    byte[] signEx(byte[] data, String authenticateArgs) throws RemoteException;

    /** Each entry is "base64(certificate):base64(rValue):authenticatorType". */
    List<String> getCertificates() throws RemoteException;

    /** magicCode is the caller's authorisation code, when it gives one. */
    boolean deleteCertificate(byte[] certificate, byte[] magicCode) throws RemoteException;

    /**
     * The rValue returned here is the second field of a getCertificates entry, for a single
     * certificate.
     */
    byte[] getRValue(byte[] certificate) throws RemoteException;

    /**
     * issueCertificate and reissueCertificate take identical parameters, and both report their
     * results to listener, not through a return value.
     */
    void issueCertificate(IPassListener listener, String algorithm, String refNumber, String authCode, int caCode,
            String caAddress, byte[] magicCode) throws RemoteException;

    void reissueCertificate(IPassListener listener, String algorithm, String refNumber, String authCode, int caCode,
            String caAddress, byte[] magicCode) throws RemoteException;

    /**
     * Unlike issuing, updating works from an existing certificate rather than a reference number
     * and authorisation code.
     */
    void updateCertificate(IPassListener listener, String algorithm, byte[] certificate, String caAddress,
            byte[] magicCode) throws RemoteException;

    /**
     * revokeReason is an integer code passed through to the service, and the outcome arrives
     * through listener.
     */
    void revokeCertificate(IPassListener listener, byte[] certificate, int revokeReason, String caAddress,
            byte[] magicCode) throws RemoteException;

    /**
     * Checks signed data against an OCSP responder at ocspAddress, and reports through listener.
     */
    void ocspVerify(IPassListener listener, byte[] p7SignedData, int caCode, String ocspAddress,
            String ocspAdditionalData) throws RemoteException;

    /** Data over the binder limit comes through the descriptor instead of plainData. */
    byte[] p7Sign(String algorithm, byte[] plainData, byte[] certificate, String svcUserId, boolean withCRL,
            ParcelFileDescriptor dataFile) throws RemoteException;

    /** Returns the signed content, or an empty array with digest set to its SHA-256 (detached). */
    byte[] p7Verify(byte[] signedData, ParcelFileDescriptor contentFile, byte[] digest) throws RemoteException;

    /**
     * Signs with a chosen algorithm and certificate and returns the signature directly, using the
     * same authenticateArgs text as the other authenticated calls.
     */
    byte[] continuousSign(String algorithm, byte[] data, byte[] certificate, String authenticateArgs)
            throws RemoteException;

    /**
     * Gives up a signing permission described by authenticateArgs, and reports whether the service
     * did so.
     */
    boolean discardSignPermissionEx(String authenticateArgs) throws RemoteException;

    // handwriting input
    int initDSV() throws RemoteException;

    /**
     * The outcome is delivered through IPassDSVListener.onResult, not through an IPassListener
     * JSON string.
     */
    void openDSVInputView(IPassDSVListener listener, String authenticateArgs, String command) throws RemoteException;

    // encryption
    byte[] encrypt(byte[] input) throws RemoteException;

    /**
     * The nonce and verification method must match those used in getNonce, which derives a nonce
     * from a hash for a given verification method.
     */
    byte[] decrypt(byte[] input, byte[] nonce, String verificationMethod, byte[] additionalData)
            throws RemoteException;

    byte[] getNonce(byte[] hash, String verificationMethod) throws RemoteException;

    // sub-services
    IPassAuthenticate getPassAuthenticate() throws RemoteException;

    /**
     * IPassAuthenticate, IFaceprintManager and ISCloudSyncService are reached as separate binders
     * obtained from this service rather than by their own service-manager lookups.
     */
    IFaceprintManager getFaceprintManager() throws RemoteException;

    ISCloudSyncService getSCloudSyncService() throws RemoteException;
}
