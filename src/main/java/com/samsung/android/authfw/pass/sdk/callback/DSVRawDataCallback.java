/*
 * Receives a DSV raw-data result from the pass service through three ParcelFileDescriptors and
 * hands the bytes to the app's DSVRawDataListener. onResult reads each descriptor with
 * readFileInputStream, expecting exactly the size the service passed alongside it, and reduces the
 * outcome to either all three arrays or none. The resulting error code and arrays go into a
 * DSVRawDataRunner posted to the main looper, which wraps them in DSVRawDataArgs for the listener.
 * No death recipient is registered here, so only onResult produces a callback.
 */
package com.samsung.android.authfw.pass.sdk.callback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.samsung.android.authfw.pass.common.ErrorCode;
import com.samsung.android.authfw.pass.common.args.DSVRawDataArgs;
import com.samsung.android.authfw.pass.sdk.listener.DSVRawDataListener;
import com.samsung.android.authfw.pass.sdk.util.sdkLog;
import com.samsung.android.pass.IPassDSVListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class DSVRawDataCallback extends IPassDSVListener.Stub {
    private static final String TAG = DSVRawDataCallback.class.getSimpleName();
    private final WeakReference<Context> mContext;
    private final DSVRawDataListener mAppListener;

    public DSVRawDataCallback(Context context, DSVRawDataListener listener) {
        mContext = new WeakReference<Context>(context);
        mAppListener = listener;
    }

    /**
     * Reads exactly length bytes, looping because one read may return fewer bytes than asked.
     * Example with length 10: reads of 6 then 4 fill the buffer and it is returned, while reads of
     * 6 then -1 stop at 6 and null is returned. A length of 0 yields an empty, non-null array, and
     * a negative length fails when the buffer is allocated. The stream is closed on every path
     * that returns, and a failure to close discards data already read.
     */
    private static byte[] readFileInputStream(FileInputStream fileInputStream, int length) {

        byte[] returnData = null;
        byte[] dataBuffer = new byte[length];
        int totalReadBytes = 0, readBytes = 0;
        boolean isFail = false;
        try {
            while (totalReadBytes < length && !isFail) {
                readBytes = fileInputStream.read(dataBuffer, totalReadBytes,
                        length - totalReadBytes);
                // -1 marks the end of the stream before length bytes arrived, which ends the loop
                // and leads to a null result.
                if (-1 == readBytes) {
                    isFail = true;
                } else {
                    totalReadBytes += readBytes;
                }
            }

            if (totalReadBytes < length) {
                sdkLog.e(TAG, "data read doesn't complete");
            } else {
                returnData = dataBuffer;
            }
        } catch (IOException e) {
            sdkLog.e(TAG, e.getMessage());
            sdkLog.e(TAG, "data read doesn't complete");
        }

        try {
            // Closing the AutoCloseInputStream also closes its ParcelFileDescriptor.
            fileInputStream.close();
        } catch (IOException e) {
            sdkLog.e(TAG, e.getMessage());
            returnData = null;
        }

        return returnData;
    }

    @Override
    public void onResult(int errorCode,
                         int rawDataMaxByteSize, ParcelFileDescriptor rawDataOutputFile,
                         int binaryDataMaxByteSize, ParcelFileDescriptor binaryDataOutputFile,
                         int signedBlobMaxByteSize, ParcelFileDescriptor signedBlobOutputFile) {

        byte[] finalRawDataByteArray = null;
        byte[] finalBinaryDataByteArray = null;
        byte[] finalSignedBlobDataByteArray = null;
        int finalErrorCode = errorCode;

        // A non-zero code from the service is forwarded at once with null arrays, and the
        // descriptors are not read.
        if (errorCode != 0) {
            new Handler(Looper.getMainLooper())
                    .post(new DSVRawDataRunner(mAppListener,
                            finalErrorCode,
                            finalRawDataByteArray,
                            finalBinaryDataByteArray,
                            finalSignedBlobDataByteArray));
            return;
        }

        boolean isAllDataRead = true;

        // Any missing descriptor turns the call into UNKNOWN_ERROR with no data, even though the
        // service reported success.
        if(rawDataOutputFile == null || binaryDataOutputFile == null || signedBlobOutputFile == null) {
            finalErrorCode = ErrorCode.UNKNOWN_ERROR;
        } else {
            FileInputStream rawDataInputFileStream = new ParcelFileDescriptor.AutoCloseInputStream(rawDataOutputFile);
            // Each declared max size is used as the exact number of bytes to read, so a file
            // shorter than that counts as a failed read.
            byte[] rawDataByteArray = readFileInputStream(rawDataInputFileStream, rawDataMaxByteSize);
            if(rawDataByteArray == null) {
                isAllDataRead = false;
            }

            // All three files are read even after an earlier one fails, so each stream is still
            // read and closed.
            FileInputStream binaryDataInputFileStream = new ParcelFileDescriptor.AutoCloseInputStream(binaryDataOutputFile);
            byte[] binaryDataByteArray = readFileInputStream(binaryDataInputFileStream, binaryDataMaxByteSize);
            if(binaryDataByteArray == null) {
                isAllDataRead = false;
            }

            FileInputStream signedBlobDataInputFileStream = new ParcelFileDescriptor.AutoCloseInputStream(signedBlobOutputFile);
            byte[] signedBlobDataByteArray = readFileInputStream(signedBlobDataInputFileStream, signedBlobMaxByteSize);
            if(signedBlobDataByteArray == null) {
                isAllDataRead = false;
            }

            // The three arrays are delivered together or not at all; a failure in any one read
            // replaces the result with UNKNOWN_ERROR and three nulls.
            if(isAllDataRead) {
                finalErrorCode = errorCode;
                finalRawDataByteArray = rawDataByteArray;
                finalBinaryDataByteArray = binaryDataByteArray;
                finalSignedBlobDataByteArray = signedBlobDataByteArray;
            } else {
                finalErrorCode = ErrorCode.UNKNOWN_ERROR;
                finalRawDataByteArray = null;
                finalBinaryDataByteArray = null;
                finalSignedBlobDataByteArray = null;
            }
        }

        new Handler(Looper.getMainLooper())
                .post(new DSVRawDataRunner(mAppListener,
                        finalErrorCode,
                        finalRawDataByteArray,
                        finalBinaryDataByteArray,
                        finalSignedBlobDataByteArray));
    }

    private final static class DSVRawDataRunner implements Runnable {
        private final DSVRawDataListener mAppListener;
        private final int mErrorCode;
        private final byte[] mRawPointListData;
        private final byte[] mBinaryData;
        private final byte[] mSignedData;

        private DSVRawDataRunner(final DSVRawDataListener appListener,
                                 final int errorCode,
                                 final byte[] rawPointListData,
                                 final byte[] binaryData,
                                 final byte[] signedData) {
            mAppListener = appListener;
            mErrorCode = errorCode;
            mRawPointListData = rawPointListData;
            mBinaryData = binaryData;
            mSignedData = signedData;
        }

        /**
         * The listener receives the error code together with DSVRawDataArgs built from the three
         * arrays, which are null on every error path.
         */
        private void doReturnDSVRawData(final DSVRawDataListener appListener, final int errorCode,
                                        final byte[] rawPointListData,
                                        final byte[] binaryData,
                                        final byte[] signedData) {
            appListener.onFinished(errorCode,
                    DSVRawDataArgs.newBuilder(rawPointListData, binaryData, signedData).build());
        }

        @Override
        public void run() {
            doReturnDSVRawData(mAppListener, mErrorCode, mRawPointListData, mBinaryData, mSignedData);
        }
    }
}
