/*
 * Runs one end-to-end pass on the NSS software token. A raw PKCS#11 session is opened on the
 * library the provider uses and handed to a SmartCard. An AES-128 payload key is wrapped under
 * another AES key, and the result is unwrapped into a new key described by a KeyTemplate. That key
 * is then wrapped under a software RSA public key and decrypted in software for comparison with
 * the payload. Every NSSWrapper call shares the one session id.
 */
package tr.gov.norverix.uekae.esya.api.crypto.provider.nss;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

import tr.gov.norverix.uekae.esya.api.crypto.alg.WrapAlg;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplateFactory;

/**
 * Wraps and unwraps keys on NSS's software token: an AES key under another, the result back into
 * a new key on the card, and the key under a software RSA public key.
 */
public class NSSWrapperExample
{
    public static void main(String[] aArgs)
            throws Exception
    {
        // The leading "--" makes configure treat the rest as configuration text, not a file path;
        // nssDbMode=noDb runs NSS without a key database.
        Provider provider = Security.getProvider("SunPKCS11").configure("--name=NSS\nnssDbMode=noDb");
        Security.addProvider(provider);
        // The final true skips C_Initialize on the module, leaving initialization to the provider
        // loaded above.
        PKCS11 pkcs11 = PKCS11.getInstance("libsoftokn3.so", "C_GetFunctionList", null, true);
        // Opens a serial read-write session on slot 1; this one session id goes to every wrapper
        // and SmartCard call below.
        long sessionId = pkcs11.C_OpenSession(1, PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
        SmartCard smartCard = new SmartCard(pkcs11);

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", provider);
        keyGenerator.init(128);
        SecretKey wrappingKey = keyGenerator.generateKey();
        SecretKey key = keyGenerator.generateKey();

        NSSWrapper aesWrapper = new NSSWrapper(WrapAlg.AES128, true, smartCard, sessionId);
        aesWrapper.init(wrappingKey);
        byte[] wrapped = aesWrapper.wrap(key);
        System.out.println("Wrapped under AES128: " + HexFormat.of().formatHex(wrapped));

        // The factory turns the AES SecretKey into a secret-key template of type AES, and the time
        // suffix gives each run's unwrapped key its own label, since SmartCard finds keys with no
        // stored handle by label, first match.
        KeyTemplate newKey = (KeyTemplate) aesWrapper.unwrap(wrapped, KeyTemplateFactory.getKeyTemplate("unwrapped-" + System.currentTimeMillis(), key));
        System.out.println("Unwrapped into key " + newKey.getLabel() + ", handle " + newKey.getKeyId());

        // SunRsaSign keeps this pair in software; only the public key reaches the wrapper.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        NSSWrapper rsaWrapper = new NSSWrapper(WrapAlg.RSA_PKCS1, true, smartCard, sessionId);
        rsaWrapper.init(keyPair.getPublic());
        byte[] rsaWrapped = rsaWrapper.wrap(newKey);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        // newKey holds the value unwrapped from key, so decrypting its RSA-wrapped bytes should
        // reproduce key's encoding; the printed flag shows whether it does.
        boolean matches = Arrays.equals(rsa.doFinal(rsaWrapped), key.getEncoded());
        System.out.println("New key wrapped under RSA, decrypted in software to the first key's value: " + matches);
    }
}
