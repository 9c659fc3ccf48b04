/*
 * Runs a three-round Diffie-Hellman key exchange over a TcpClient and keeps the resulting shared
 * key. start reuses a cached or stored key if one loads, and otherwise sends KE_START. Each ACK
 * enters through onKeyExchangeResponse, whose handler either sends the next round's request or
 * calls onError, and the third ACK ends in onSuccess. The rounds share state in fields set in
 * earlier rounds, so the ACKs must arrive in order. At the end the auth key goes to UserManager
 * and the shared key to a password-protected keystore file.
 */
package com.calnotro.mobile.nets.tcp;

import android.annotation.SuppressLint;
import android.content.Context;

import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.type.DynamicBuffer;
import com.calnotro.mobile.common.type.Int128;
import com.calnotro.mobile.common.utils.BufferUtils;
import com.calnotro.mobile.common.utils.ByteUtils;
import com.calnotro.mobile.common.utils.CipherUtils;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.MathUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.nets.tcp.message.BaseKeyTcpResponse;
import com.calnotro.mobile.nets.tcp.message.KE_DH_CLIENT_PARAMS_ACK;
import com.calnotro.mobile.nets.tcp.message.KE_DH_CLIENT_PARAMS_REQ;
import com.calnotro.mobile.nets.tcp.message.KE_DH_SERVER_PARAMS_ACK;
import com.calnotro.mobile.nets.tcp.message.KE_DH_SERVER_PARAMS_REQ;
import com.calnotro.mobile.nets.tcp.message.KE_START_ACK;
import com.calnotro.mobile.nets.tcp.message.KE_START_REQ;
import com.calnotro.mobile.nets.tcp.packet.RawPacket;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * DH의 키교환 처리 과정. 교환한 Shared key는 Keystore에 저장해 둔다.
 */
public class KeyExchangeHelper {
	private final String TAG = getClass().getSimpleName();

	private static final String KEYSTORE_FILE = "somemessenger.keystore";
	private static final String KEYSTORE_ALIAS = "somemessenger_sharedkey";

	private static KeyExchangeHelper sInstance;

	/**
	 * start must run before any ACK is handled, since every handler uses the client and the
	 * listener.
	 */
	private TcpClient mClient;
	private OnKeyListener mListener;

	private UserManager mUser = UserManager.getInstance();

	// KeyExchangeHelper 관련 멤버 변수
	private SecretKey mSharedKey;
	/**
	 * Method value from the KE_START ACK, echoed in the round-two and round-three requests.
	 */
	private int mMethod;
	/**
	 * Generated in round two. SHA-1 of its bytes keys the AES decryption of the round-two reply,
	 * and its hash is sent in round three.
	 */
	private String mNewClientNonce;
	/**
	 * Local DH public value, set as a side effect of generateSharedKey and sent as gb in round
	 * three, so it must be derived first.
	 */
	private byte[] mLocalPublicKey;

	// 멤버 변수
	private String mServerSalt;
	/**
	 * Salt and temporary session id feed generateMessageKey. Both stay null until they are set,
	 * and clear resets them to null.
	 */
	private String mTempSessionId;

	// 서버 공개키
	public static String SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwo93zi2BNsoVQPfSQuj0E8kmVVX9tEM5vto5e8I1PrKbtFyMACurp44FnVksKRWdlyCGHpLWS0JfXdsavyU1+68G4cBFPDqZFtE5IAHlctXZJNWBsKXKSLL3Dw2GekwqpfSyu+2Xhmf4bDZ6A7a3dghgYh9lfROHYA2nzj7iO8/k6hZwiMrUUODWcHTklQHhLC4JlVfcNllWo0sC7oarurWl4uffGomwdhLCm46FWiIS/pkCz3skt+n0PGNQsktIEBZH344q9DXaaa5/nEgsq2kPo4lW/eGUFptT72ptv5aF4lTBFbWfQLduA5Rj79nm8PZfFhjcTmwxwf22l8XmeQIDAQAB";

	public static synchronized KeyExchangeHelper getInstance() {
		if (sInstance == null) {
			sInstance = new KeyExchangeHelper();
		}
		return sInstance;
	}

	public void start(TcpClient tcpClient, OnKeyListener listener) {
		mClient = tcpClient;
		mListener = listener;

		// 공유키 있으면 해당 공유키 사용하고/없으면 키 교환을 한다
		byte[] sharedKey = getNetSharedKey();
		// Null means neither the memory cache nor the keystore gave a key. The exchange then runs
		// asynchronously, and onSuccess or onError arrives later.
		if (sharedKey == null) {
			requestStart();
		} else {
			mListener.onSuccess();
		}
	}

	// **********************************************************
	// Tools
	// **********************************************************
	// Message key 생성.
	// =>
	// msg_key = MathUtils.getSha1ToKey(body + serverSalt + sessionId)
	public byte[] generateMessageKey(ByteBuffer bodyBuffer) {
		// A null salt or session id is replaced by "" in the field itself, so the hash input is
		// then the body alone. getBytes uses the platform default charset.
		if (mServerSalt == null) {
			mServerSalt = "";
		}

		if (mTempSessionId == null) {
			mTempSessionId = "";
		}

		DynamicBuffer bufffer = new DynamicBuffer();
		bufffer.put(bodyBuffer);
		bufffer.put(mServerSalt.getBytes());
		bufffer.put(mTempSessionId.getBytes());

		return MathUtils.getSha1ToKey(bufffer.array());
	}

	// 저장된 공유키를 가져온다.
	public byte[] getNetSharedKey() {
		// Returns the encoded key bytes. The keystore is tried only when UserManager holds an auth
		// key, and any load error is printed and gives null, which makes start run a full
		// exchange.
		byte[] key = null;

		// 메모리 캐쉬에 있으면 그것을 사용한다
		if (mSharedKey == null) {
			// 저장된 authKey가 있으면 keystore에서 authKey에 해당하는 entry를 가져온다
			byte[] authKey = mUser.getNetAuthKey();
			if (authKey != null) {
				try {
					mSharedKey = loadSharedKey(authKey);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// After a failed load mSharedKey stays null, so the next call tries the keystore
				// again.
				if (mSharedKey != null)
					key = mSharedKey.getEncoded();
			}
		} else {
			key = mSharedKey.getEncoded();
		}
		return key;
	}

	// **********************************************************
	// getAuthKey
	// **********************************************************
	public byte[] getNetAuthKey() {
		return UserManager.getInstance().getNetAuthKey();
	}

	public Int128 getAuthKey() {
		byte[] bytes = getNetAuthKey();
		// With no stored auth key the result is an Int128 of zero, not null.
		if (bytes == null)
			return new Int128(0L);

		return new Int128(bytes);
	}

	// **********************************************************
	// Session & Salt
	// **********************************************************
	public void setServerSalt(String salt) {
		mServerSalt = salt;
	}

	public String getServerSalt() {
		return mServerSalt;
	}

	public void setTempSessionId(String sessionId) {
		mTempSessionId = sessionId;
	}

	public String getTempSessionId() {
		return mTempSessionId;
	}

	// salt와 session을 초기화 한다. 공유키는 Keystore에 있으므로 초기화 하지 않는다.
	public void clear() {
		// Until new values are set, generateMessageKey hashes empty strings in their place.
		mServerSalt = null;
		mTempSessionId = null;
	}

	// **********************************************************
	// 1. KE_START
	// **********************************************************
	private void requestStart() {
		KE_START_REQ req = new KE_START_REQ();
		// A new nonce is made for each attempt and not kept here. The server returns its hash in
		// the KE_START ACK, and round two sends it back.
		req.clientNonce = DeviceUtils.generateUniqueId();
		mClient.sendRequest(req);
	}

	private void responseStart(KE_START_ACK res) {
		Debug.d(TAG, "onKeyExchangeResponse **************************");
		Debug.d(TAG, res.getClass().getSimpleName());
		Debug.d(TAG, res.toString());
		Debug.d(TAG, "res.isSuccess = " + res.isSuccess());
		Debug.d(TAG, "***********************************************");

		// Only a successful ACK advances to round two; otherwise the listener gets an error and
		// the exchange stops.
		if (res.isSuccess()) {
			requestServerParam(res);
		} else {
			mListener.onError("키 교환 1단계에 실패하였습니다.");
		}
	}

	// **********************************************************
	// 2. KE_DH_SERVER_PARAMS
	// **********************************************************
	private void requestServerParam(KE_START_ACK res) {
		KE_DH_SERVER_PARAMS_REQ req = new KE_DH_SERVER_PARAMS_REQ();

		mNewClientNonce = DeviceUtils.generateUniqueId();
		mMethod = res.method;

		// pq
		long pq = res.pq.getBigInteger().longValue();
		// longValue keeps only the low 64 bits of pq before factoring.
		List<Long> factor = MathUtils.primeFactors(pq);

		// p, q
		long p = 0L;
		long q = 0L;
		// p and q are set only when factoring gives exactly two factors, taken in list order. [3,
		// 5] for pq 15 gives p = 3 and q = 5, while [2, 2, 3] for 12 sends both as 0.
		if (factor.size() == 2) {
			try {
				p = factor.get(0);
				q = factor.get(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 공개키 파라미터 전송
		req.serverNonceHash = MathUtils.getSha1ToLong(res.serverNonce); // sha1(serverNonce)
		req.clientNonceHash = res.clientNonceHash; // 1에서 받은 값
		req.newClientNonce = mNewClientNonce; // 새로운 nonce 값
		req.fingerPrint = res.fingerPrint;
		req.pq = res.pq; // p * q
		req.p = p;
		req.q = q;
		req.method = mMethod;
		req.serverPublicKey = SERVER_PUBLIC_KEY; // 서버 공개키

		mClient.sendRequest(req);
	}

	private void responseServerParam(KE_DH_SERVER_PARAMS_ACK res) {
		Debug.d(TAG, "onKeyExchangeResponse **************************");
		Debug.d(TAG, res.getClass().getSimpleName());
		Debug.d(TAG, res.toString());
		Debug.d(TAG, "res.isSuccess = " + res.isSuccess());
		Debug.d(TAG, "***********************************************");

		if (res.isSuccess()) {
			// The AES key comes from the round-two nonce and the IV from the server nonce. Both
			// are passed on and sent again in round three.
			byte[] aesKey = MathUtils.getSha1ToKey(mNewClientNonce.getBytes());
			byte[] aesIV = MathUtils.getSha1ToKey(res.serverNonce);

			// res.encryptData 복호화 작업 시행
			byte[] plainData = CipherUtils.aesDecrypt(aesKey, aesIV,
					res.encryptData);

			if (plainData == null) {
				mListener.onError("복호화에 실패하였습니다.");
			} else {
				ByteBuffer buffer = BufferUtils.wrap(plainData);
				// The plaintext starts with a 20-byte SHA-1 hash, so the payload is read from
				// offset 20.
				buffer.position(20);

				// (payload(clientNonce, serverNonce, nG, nP, A, serverTime))
				byte[] clientNonce = (byte[]) RawPacket
						.deserializeBuffer(buffer); // 1에서 받은 값
				byte[] serverNonce = (byte[]) RawPacket
						.deserializeBuffer(buffer);
				byte[] g = (byte[]) RawPacket.deserializeBuffer(buffer);
				byte[] p = (byte[]) RawPacket.deserializeBuffer(buffer);
				byte[] serverPublicKey = (byte[]) RawPacket
						.deserializeBuffer(buffer);

				// The server time is read only to move the position past it, so the hash check
				// covers it. Its value is dropped.
				buffer.getLong();

				// The first 20 bytes are the SHA-1 of the payload just read.
				byte[] hash = MathUtils.getSha1(Arrays.copyOfRange(plainData, 20, buffer.position()));
				// Any bytes after the server time fall outside the hashed range. A mismatch stops
				// the exchange before any key is derived.
				if (!Arrays.equals(hash, Arrays.copyOf(plainData, 20))) {
					mListener.onError("해시 검증에 실패하였습니다.");
					return;
				}

				try {
					// This call also sets mLocalPublicKey. An exception is printed and leaves
					// mSharedKey unassigned by this call.
					mSharedKey = generateSharedKey(p, g, serverPublicKey);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (mSharedKey == null) {
					mListener.onError("공유키 생성에 실패하였습니다.");
				} else {
					// The nonces read from the decrypted payload, not local copies, are hashed
					// into the round-three request.
					requestClientParam(aesKey, aesIV, clientNonce, serverNonce);
				}
			}
		} else {
			mListener.onError("키 교환 2단계에 실패하였습니다.");
		}
	}

	// **********************************************************
	// 3. KE_DH_CLIENT_PARAMS
	// **********************************************************
	private void requestClientParam(byte[] aesKey, byte[] aesIV,
			byte[] clientNonce, byte[] serverNonce) {
		// 공용키 전달
		KE_DH_CLIENT_PARAMS_REQ req = new KE_DH_CLIENT_PARAMS_REQ();
		req.clientNonceHash = MathUtils.getSha1ToLong(clientNonce);
		req.newClientNonceHash = MathUtils.getSha1ToLong(mNewClientNonce);
		req.serverNonceHash = MathUtils.getSha1ToLong(serverNonce);
		req.method = mMethod;
		req.gb = mLocalPublicKey;
		req.aesKey = aesKey;
		req.aesIV = aesIV;

		mClient.sendRequest(req);
	}

	private void responseClientParam(KE_DH_CLIENT_PARAMS_ACK res) {
		Debug.d(TAG, "onKeyExchangeResponse **************************");
		Debug.d(TAG, res.getClass().getSimpleName());
		Debug.d(TAG, res.toString());
		Debug.d(TAG, "res.isSuccess = " + res.isSuccess());
		Debug.d(TAG, "***********************************************");

		if (res.isSuccess()) {
			// 서버시간 갱신
			TimeUtils.setServerTime(res.serverTime * 1000L);

			// The auth key is stored in UserManager before the save, since its hex form is the
			// entry password and getNetSharedKey needs it to reload the key.
			byte[] authKey = res.authId.getArray();
			mUser.setNetAuthKey(authKey);

			// authKey을 키로 로컬 SharedKey을 keystore에 저장해 둔다.
			try {
				// A failed save is only printed. Success is still reported, and the key then
				// exists only in mSharedKey.
				saveSharedKey(authKey);
			} catch (Exception e) {
				e.printStackTrace();
			}

			mListener.onSuccess();
		} else {
			mListener.onError("키 교환 3단계에 실패하였습니다.");
		}
	}

	/**
	 * 공개키 p, g, y의 파라메터를 이용하여 대칭키 생성
	 * 
	 * @param pp DH 파라미터 p
	 * @param pg DH 파라미터 g
	 * @param py 서버 공개값 y
	 */
	@SuppressLint("TrulyRandom")
	private SecretKey generateSharedKey(byte[] pp, byte[] pg, byte[] py)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			InvalidKeySpecException, InvalidKeyException {
		// p값 생성
		String pbString = ByteUtils.byteArrayToHex(pp);
		// Parsing the hex text in base 16 reads the bytes as an unsigned number, so a leading 0xFF
		// byte still gives a positive value.
		BigInteger pB = new BigInteger(pbString, 16);

		// g값 생성
		String gbString = ByteUtils.byteArrayToHex(pg);
		BigInteger gB = new BigInteger(gbString, 16);

		DHParameterSpec paramSpec = new DHParameterSpec(pB, gB);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
		kpg.initialize(paramSpec);
		KeyPair kp = kpg.genKeyPair();
		DHPublicKey dhpuk = (DHPublicKey) kp.getPublic();

		// toByteArray is two's-complement, so a value with its top bit set gains a leading zero
		// byte.
		mLocalPublicKey = dhpuk.getY().toByteArray();

		String X2String = ByteUtils.byteArrayToHex(py);
		BigInteger X2 = new BigInteger(X2String, 16);
		// The server value is rebuilt as a public key over the same p and g, so the agreement uses
		// matching parameters.
		DHPublicKeySpec keySpec = new DHPublicKeySpec(X2, pB, gB);
		KeyFactory kf = KeyFactory.getInstance("DH");
		PublicKey ykey = kf.generatePublic(keySpec);

		KeyAgreement ka = KeyAgreement.getInstance("DH");
		ka.init(kp.getPrivate(), paramSpec);
		ka.doPhase(ykey, true);
		return ka.generateSecret("DH");
	}

	private void saveSharedKey(byte[] authKey) throws Exception {
		// The store password comes from UserManager's nonce and the entry password from the auth
		// key in hex. loadSharedKey derives both the same way.
		String storePassword = mUser.getNonce();
		String keyPassword = ByteUtils.byteArrayToHex(authKey);

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading null starts an empty keystore, so the written file holds only this entry and
		// replaces any earlier file.
		keyStore.load(null, null);

		KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(mSharedKey);
		KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(
				keyPassword.toCharArray());

		keyStore.setEntry(KEYSTORE_ALIAS, entry, protection);

		FileOutputStream fos = UIApplication.getInstance()
				.getApplicationContext()
				.openFileOutput(KEYSTORE_FILE, Context.MODE_PRIVATE);
		try {
			keyStore.store(fos, storePassword.toCharArray());
		} finally {
			fos.close();
		}
	}

	private SecretKey loadSharedKey(byte[] authKey) throws Exception {
		String storePassword = mUser.getNonce();
		String keyPassword = ByteUtils.byteArrayToHex(authKey);

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

		FileInputStream fin = UIApplication.getInstance()
				.getApplicationContext().openFileInput(KEYSTORE_FILE);
		try {
			// Throws if the file is missing or the nonce differs from the one used when saving.
			keyStore.load(fin, storePassword.toCharArray());
		} finally {
			fin.close();
		}

		KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(
				keyPassword.toCharArray());

		KeyStore.Entry entry = keyStore.getEntry(KEYSTORE_ALIAS, protection);
		// A missing alias gives a null entry, and another entry type fails the cast. Either way
		// this throws, and getNetSharedKey catches it.
		SecretKey sharedKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();

		return sharedKey;
	}

	// **********************************************************
	// onKeyExchangeResponse
	// **********************************************************
	public void onKeyExchangeResponse(BaseKeyTcpResponse response) {
		// Any other response type is ignored and the listener is not called.
		if (response instanceof KE_START_ACK) {
			responseStart((KE_START_ACK) response);
		} else if (response instanceof KE_DH_SERVER_PARAMS_ACK) {
			responseServerParam((KE_DH_SERVER_PARAMS_ACK) response);
		} else if (response instanceof KE_DH_CLIENT_PARAMS_ACK) {
			responseClientParam((KE_DH_CLIENT_PARAMS_ACK) response);
		}
	}

	// **********************************************************
	// Listener
	// **********************************************************
	public interface OnKeyListener {
		/**
		 * Receives a message naming the step that failed.
		 */
		public void onError(String errorMessage);

		public void onSuccess();
	}
}
