package com.lormerex.issacweb;

/**
 * class명 : IssacWebAPI <br/>
 * 기능설명 : <br/>
 * - native library를 호출하기 위한 interface를 포함하는 class.
 */
public class IssacWebAPI {

	/**
	 * The library name used by the static loader; changing it changes which shared library must
	 * ship with the app.
	 */
	public static final String PRODUCT_NAME = "IWAndroid";
	private static final String android_lib_version = "6";

	static {
		// Runs once when the class is first used and binds every native method below.
		// System.loadLibrary resolves "IWAndroid" to libIWAndroid.so. If that library is absent,
		// the first touch of this class throws UnsatisfiedLinkError, which is an Error and is not
		// caught by the catch (Exception) blocks in the callers.
		System.loadLibrary(PRODUCT_NAME);
	}

	/**
	 * JNI binds each native method by package, class and method name. Renaming a method, this
	 * class or its package breaks the binding at call time unless the native side changes too.
	 */
	public static native int CheckVID(byte[] vid, byte[] cert, byte[] source);

	public static native byte[] CertCreate();

	public static native int CertDelete(byte[] cert);

	public static native int CertRead(byte[] cert, byte[] formatType, int size);

	public static native String CertGetInfo(byte[] cert, int infotype);

	public static native int ChangeCertFormatFromPFX(byte[] pfx,
			byte[] certformat, byte[] pvalue, String password);

	/**
	 * The length arguments are passed separately from the arrays, so callers pass array.length
	 * when the whole buffer is meant.
	 */
	public static native byte[] Encrypt(byte[] originalData,
			int originalDataLength, byte[] cert, int certLength, int algorithm);

	public static native byte[] Decrypt(byte[] encryptedData,
			int encryptedDataLength, byte[] key, int keyLength, int algorithm);

	public static native byte[] HybridEncrypt(byte[] originalData,
			int originalDataLength, byte[] cert, int certLength, int algorithm);

	public static native byte[] HybridDecryptEx(byte[] privatekey,
			byte[] t_session, int t_sessionlen);

	public static native byte[] GenerateRandom(int len);

	/**
	 * 데이터 암호화 수행 <br/>
	 * 
	 * @param Plain
	 *            : 원문 <br/>
	 * @param PlainLength
	 *            : 원문 길이 <br/>
	 * @param Key
	 *            : 인증서 또는 대칭키 <br/>
	 * @param KeyLength
	 *            : 대칭키 크기 <br/>
	 * @param algorithm
	 *            : 암호 알고리즘 <br/>
	 * @param option
	 *            : 옵션 선택 <br/>
	 * @param ivvalue
	 *            : IV <br/>
	 * @param ivvaluelen
	 *            : IV 길이 <br/>
	 * @param padopt
	 *            : 패딩 옵션 <br/>
	 */
	public static native byte[] EncryptEx(byte[] Plain, int PlainLength,
			byte[] Key, int KeyLength, int algorithm, int option,
			byte[] ivvalue, int ivvaluelen, int padopt);

	public static native byte[] EncryptExBin(byte[] Plain, int PlainLength,
			byte[] Key, int KeyLength, int algorithm, int option,
			byte[] ivvalue, int ivvaluelen, int padopt);

	public static native byte[] DecryptEx(byte[] orgi, int orgilen, byte[] key,
			int keylen, int algorithm, int option, byte[] ivvalue,
			int ivvaluelen, int padopt);

	public static native byte[] DecryptExBin(byte[] orgi, int orgilen,
			byte[] key, int keylen, int algorithm, int option, byte[] ivvalue,
			int ivvaluelen, int padopt);

	public static native String HybridEncryptEx(byte[] originalData,
			int originaldatalen, byte[] cert, int certlen,
			byte[] effectivemonth, int effectivemonthlen, int pad);

	/**
	 * 
	 * issacweb_RSA_Encrypt() <br/>
	 * 기능 : RSA 암호화 <br/>
	 * 
	 * @param plain
	 *            (in): 암호화 대상 데이터 <br/>
	 * @param i_publicKey
	 *            (in): 공개키 <br/>
	 * @param i_blocktype
	 *            (in): 패딩 선택 <br/>
	 */
	public static native byte[] issacweb_RSA_Encrypt(byte[] plain,
			String i_publicKey, int i_blocktype);

	/**
	 * issacweb_RSA_Decrypt() <br/>
	 * 기능 : RSA 복호화 <br/>
	 * 
	 * @param cipher
	 *            (in): 복호화 대상 데이터 <br/>
	 * @param i_szPrivateKey
	 *            (in): 비밀키 <br/>
	 * @param i_blocktype
	 *            (in): 패딩 선택 <br/>
	 */
	public static native byte[] issacweb_RSA_Decrypt(byte[] cipher,
			String i_szPrivateKey, int i_blocktype);

	public static native byte[] PrvkeyCreate();

	public static native byte[] PublickeyCreatefromNull();

	public static native byte[] PrvkeyStringCreate();

	public static native byte[] PubkeyStringCreate();

	public static native int ReadCertFile(byte[] cert, String pFileName);

	/**
	 * Takes a two-dimensional byte array with an explicit count privatele_len alongside it.
	 */
	public static native int ExportCnKsToPFX(byte[] pin, String cainfo,
			byte[] modulus, byte[] prime1, byte[] orf_name, byte[] pfx,
			byte[][] privatele, int privatele_len);

	public static native int PrvkeyDelete(byte[] prvkey);

	public static native int PrvkeyRead(byte[] prvkey, byte[] input, int size,
			String password);

	/**
	 * WritePrvkeyFile()<br/>
	 * 기능 : 비밀키를 파일에 저장<br/>
	 * <br/>
	 * 
	 * @param pFileNmae
	 *            (in): 파일명<br/>
	 * @param prvkey
	 *            (in): 비밀키 데이터<br/>
	 * @param pinnum
	 *            (in): 비밀번호<br/>
	 */
	public static native int WritePrvkeyFile(String pFileNmae, byte[] prvkey,
			String pinnum);

	/**
	 * ReadPrvkeyFile()<br/>
	 * 기능 : 비밀키를 파일에서 읽어옴.<br/>
	 * <br/>
	 * 
	 * @param prvkey
	 *            (out): 비밀키 데이터<br/>
	 * @param pFileName
	 *            (in): 파일명<br/>
	 * @param pinnum
	 *            (in): 비밀번호<br/>
	 */
	public static native int ReadPrvkeyFile(byte[] prvkey, String pFileName,
			String pinnum);

	/**
	 * WriteCertFile()<br/>
	 * 기능 : 인증서를 파일에 저장<br/>
	 * <br/>
	 * 
	 * @param pFileName
	 *            (in): 파일명<br/>
	 * @param cert
	 *            (in): 인증서 데이터<br/>
	 */
	public static native int WriteCertFile(String pFileName, byte[] cert);

	/**
	 * GetCertFromMemory()<br/>
	 * 기능 : 인증서의 공통정보를 반환. <br/>
	 * <br/>
	 * 
	 * @param PubKey
	 *            (in): 인증서<br/>
	 */
	public static native String GetCertFromMemory(byte[] PubKey);

	/**
	 * GetPrvkeyFromMemory()<br/>
	 * 기능 : 개인키추출<br/>
	 * <br/>
	 * 
	 * @param PrvKey
	 *            (in): 개인키 데이터<br/>
	 */
	public static native String GetPrvkeyFromMemory(byte[] PrvKey);

	/**
	 * GetReadableCert()<br/>
	 * 기능 : 인증서 확인<br/>
	 * <br/>
	 * 
	 * @param pubkey
	 *            (in): 인증서 데이터<br/>
	 */
	public static native String GetReadableCert(byte[] pubkey);

	/**
	 * GetRandNumFromPrvkey()<br/>
	 * 기능 : 개인키에서 V.ID 와 랜덤넘버추출 <br/>
	 * <br/>
	 * 
	 * @param prvkey
	 *            (in): 개인키<br/>
	 */
	public static native String GetRandNumFromPrvkey(byte[] prvkey);

	/**
	 * GetReadablePrvKey()<br/>
	 * 기능 : 개인키 확인 <br/>
	 * <br/>
	 * 
	 * @param prvkeydata
	 *            (in): 개인키 데이터<br/>
	 */
	public static native String GetReadablePrvKey(byte[] prvkeydata);

	public static native String GetReadablePrvKeyDSA(byte[] prvkeydata);

	/**
	 * GetReadablePubKey()<br/>
	 * 기능 : 공개키 확인<br/>
	 * <br/>
	 * 
	 * @param PubKey
	 *            (in): 공개키 데이터<br/>
	 */
	public static native String GetReadablePubKey(byte[] PubKey);

	public static native String GetReadablePubKeyDSA(byte[] PubKey);

	public static native String GetVersion();

	/**
	 * GetHashValue()<br/>
	 * 기능 : 해쉬값 추출 <br/>
	 * 설명 : 입력에 대한 해쉬값을 추출함.<br/>
	 * <br/>
	 * 
	 * @param originaldata
	 *            (in): 해쉬 적용할 원문 <br/>
	 * @param originaldatalen
	 *            (in): 원문 길이 <br/>
	 * @param algorithm
	 *            (in): 해쉬 알고리즘 <br/>
	 */
	public static native byte[] GetHashValue(byte[] originaldata,
			int originaldatalen, int algorithm);

	public static native byte[] GetHashValueEx(byte[] originaldata,
			int originaldatalen, int algorithm);

	/**
	 * Takes a length named in bits; whether the native side rounds it to bytes is not visible
	 * here.
	 */
	public static native byte[] ByteAlloc(int bitlen);

	public static native String Base64Encode(byte[] orgidata, int orgidatalen);

	public static native byte[] Base64Decode(String orgidata);

	public static native int GenerateKeyPairWithRSA(byte[] prikey, byte[] prvkey);

	public static native int GenerateKeyPairWithDSA(byte[] pubkey,
			byte[] prvkey, String pqgchar);

	public static native int GenerateRSAKeyPair(byte[] pubkey, byte[] prvkey,
			int reseed);

	public static native String DSASign(byte[] input, int inputlen,
			String signprvkey, String pri_pw);

	public static native int DSAVerify(String verpubkey, byte[] input,
			int inputlen, String signature, String algtype);

	/**
	 * PublickeyCreate()<br/>
	 * 기능 : 공개키만추출<br/>
	 * 설명 : 인증서에서 공개키 만 추출 <br/>
	 * <br/>
	 * 
	 * @param cert
	 *            (in): 인증서 원본<br/>
	 */
	public static native String PublickeyCreate(byte[] cert);

	public static native String change_issacweb_publickey(String publickey);

	public static native String MakeResponse(String request, int requestlen,
			byte[] cert, byte[] key);

	public static native byte[] MakeResponsePrev(byte[] request, int requestlen,
			byte[] cert, byte[] key);

	/**
	 * The last two ints are named option and receiver here. Callers must match this order.
	 */
	public static native byte[] MakePKCS7(byte[] originaldatabuf, int originaldatalen, byte[] cert, byte[] key, long time, int option, int receiver);

	public static native byte[] MakeSignature(byte[] originaldatabuf,
			int originaldatalen, byte[] cert, byte[] key, long time);

	/**
	 * hash_alg takes the same codes as Signature.ALG_SHA1 (0) and Signature.ALG_SHA256 (1).
	 */
	public static native byte[] MakeSignatureWithHashAlg(
			byte[] originaldatabuf, int originaldatalen, byte[] cert,
			byte[] key, long time, int hash_alg);

	public static native byte[] MakeSignatureEx(byte[] originaldatabuf,
			int originaldatalen, byte[] cert, byte[] key, long time, int opt);

	public static native byte[] MakeSignatureExWithHashAlg(
			byte[] originaldatabuf, int originaldatalen, byte[] cert,
			byte[] key, long time, int opt, int hash_alg);

	public static native byte[] MakeSignatureCore(byte[] originalData,
			byte[] cert, byte[] key, long time);

	public static native byte[] MakeSignatureCoreWithHashAlg(
			byte[] originalData, byte[] cert, byte[] key, long time, int hash_alg);

	public static native int VerifySignature(byte[] sig, int siglen);

	public static native int VerifySignatureCore(byte[] org, int orglen,
			byte[] wowcert, int certlen, byte[] sig, long time);

	public static native int VerifySignatureCoreWithHashAlg(byte[] org,
			int orglen, byte[] wowcert, int certlen, byte[] sig, long time,
			int hash_alg);

	public static native byte[] PrvkeyWrite(byte[] pRandomNum, String userpin);

	public static native int PubkeyDelete(byte[] pubkey);

	public static native int PBKDFPKCS12Advanced(byte[] Pin, int pinlen,
			int iterations, String HashAlg, byte[] salt, int saltlen,
			int i_PBEAlg, int Derivedkeylen);

	public static native String WriteToPublicKeyInfo(byte[] pubkeyinfo);

	/**
	 * HybridStdEncrypt()<br/>
	 * 기능 : 일반전자봉투생성<br/>
	 * <br/>
	 * 
	 * @param orgidata
	 *            (in): 대상 데이터<br/>
	 * @param orgidatalen
	 *            (in): 대상데이터길이<br/>
	 * @param recvcert
	 *            (in): 수신측인증서<br/>
	 * @param recverlen
	 *            (in): 수신측인증서길이<br/>
	 */
	public static native String HybridStdEncrypt(byte[] orgidata,
			int orgidatalen, byte[] recvcert, int recverlen, byte[] alg,
			int algen, int option);

	/**
	 * ImportCnKsFromPFX()<br/>
	 * 기능 : pfx로 부터 인증서 및 키 생성<br/>
	 */
	public static native int ImportCnKsFromPFX(byte[] pinevf,
			byte[] prevpfxpwd, byte[] nakcert, byte[] nakpvk,
			byte[][] cacert, int ccacert, byte[] pfx, String DA_pin);

	public static native int PBKDFPKCS12(byte[] pbepassword, int pwlen,
			String hashAlg);
}
