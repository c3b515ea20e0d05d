/*
 * Exercises NSSWrapper on the NSS software token and checks its results with SunJCE ciphers in
 * software. openToken runs once for the class and sets up shared state: the configured provider,
 * one PKCS#11 session, the SmartCard over it and an RSA pair made by the provider. Tests compare
 * wraps with the same operation done in software under WRAPPING_VALUE and read unwrapped keys'
 * values back from the token by handle. They also check that each refusal reaches the caller as
 * CryptoException with the expected cause.
 */
package tr.gov.norverix.uekae.esya.api.crypto.provider.nss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.uekae.esya.api.crypto.alg.WrapAlg;
import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.crypto.params.ParamsWithIV;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;

public class NSSWrapperTest
{
    /**
     * bytes(16, 1) gives 1 to 16: the AES-128 wrapping key value, also the key software() uses for
     * every software cipher.
     */
    private static final byte[] WRAPPING_VALUE = bytes(16, 1);
    /**
     * bytes(16, 101) gives 101 to 116, the 16-byte AES value that wraps must carry and unwraps
     * must reproduce.
     */
    private static final byte[] KEY_VALUE = bytes(16, 101);

    private static Provider provider;
    private static long sessionId;
    private static SmartCard smartCard;
    /**
     * Generated by the NSS provider in openToken; its private key is the one wrapped under AES CBC
     * and used to unwrap in the RSA case.
     */
    private static KeyPair providerRsaPair;

    /**
     * Runs once before all tests, so every test shares this provider, session and SmartCard.
     */
    @BeforeClass
    public static void openToken()
            throws Exception
    {
        provider = Security.getProvider("SunPKCS11").configure("--name=NSS\nnssDbMode=noDb");
        Security.addProvider(provider);
        PKCS11 pkcs11 = PKCS11.getInstance("libsoftokn3.so", "C_GetFunctionList", null, true);
        sessionId = pkcs11.C_OpenSession(1, PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
        smartCard = new SmartCard(pkcs11);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
        generator.initialize(2048);
        providerRsaPair = generator.generateKeyPair();
    }

    @Test
    public void wrapUnderRsaPublicKeyDecryptsToKeyValue()
            throws Exception
    {
        // A software pair: only the public key goes to the wrapper, and the private key checks the
        // result with SunJCE.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        NSSWrapper wrapper = new NSSWrapper(WrapAlg.RSA_PKCS1, true, smartCard, sessionId);
        wrapper.init(pair.getPublic());

        byte[] wrapped = wrapper.wrap(aesKey(KEY_VALUE));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(KEY_VALUE, rsa.doFinal(wrapped));
    }

    @Test
    public void wrapUnderAesKey()
            throws Exception
    {
        NSSWrapper ecb = new NSSWrapper(WrapAlg.AES128, true, smartCard, sessionId);
        ecb.init(aesKey(WRAPPING_VALUE));
        // The 16-byte key fills exactly one AES block, so the expected wrap is plain ECB
        // encryption of KEY_VALUE with no padding.
        assertArrayEquals(software("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, null, KEY_VALUE), ecb.wrap(aesKey(KEY_VALUE)));

        byte[] iv = bytes(16, 50);
        NSSWrapper cbc = new NSSWrapper(WrapAlg.AES128_CBC, true, smartCard, sessionId);
        cbc.init(aesKey(WRAPPING_VALUE), new ParamsWithIV(iv));
        // Decrypting the CBC wrap with the same IV and PKCS5 padding must yield the private key's
        // PKCS#8 encoding.
        byte[] pkcs8 = software("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, iv, cbc.wrap(providerRsaPair.getPrivate()));
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        // Equal moduli show the unwrapped bytes belong to providerRsaPair's key.
        assertEquals(((RSAPublicKey) providerRsaPair.getPublic()).getModulus(), privateKey.getModulus());
    }

    @Test
    public void unwrapCreatesKeyWithWrappedValue()
            throws Exception
    {
        NSSWrapper aes = new NSSWrapper(WrapAlg.AES128, false, smartCard, sessionId);
        aes.init(aesKey(WRAPPING_VALUE));
        // The ciphertext is made in software; the unwrap must create a token key whose stored
        // value is KEY_VALUE.
        assertValueOnCard(aes.unwrap(software("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, null, KEY_VALUE), newAesTemplate("under-aes")));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        rsa.init(Cipher.ENCRYPT_MODE, providerRsaPair.getPublic());
        NSSWrapper rsaWrapper = new NSSWrapper(WrapAlg.RSA_PKCS1, false, smartCard, sessionId);
        // The RSA wrapper gets the provider's private key to undo a software PKCS#1 encryption
        // under the matching public key.
        rsaWrapper.init(providerRsaPair.getPrivate());
        assertValueOnCard(rsaWrapper.unwrap(rsa.doFinal(KEY_VALUE), newAesTemplate("under-rsa")));
    }

    @Test
    public void refusalsEndInCryptoException()
            throws Exception
    {
        NSSWrapper wrapper = new NSSWrapper(WrapAlg.AES128, false, smartCard, sessionId);
        Key ecPublicKey = KeyPairGenerator.getInstance("EC", "SunEC").generateKeyPair().getPublic();
        // An EC key must be rejected at init.
        assertThrows(CryptoException.class, () -> wrapper.init(ecPublicKey));
        SecretKey desKey = KeyGenerator.getInstance("DESede", provider).generateKey();
        // A DESede key must fail with an IllegalArgumentException cause, the kind
        // KeyTemplateFactory throws for algorithms other than RSA and AES.
        assertTrue(assertThrows(CryptoException.class, () -> wrapper.init(desKey)).getCause() instanceof IllegalArgumentException);

        wrapper.init(aesKey(WRAPPING_VALUE));
        // Unwrap without a template, and unwrap with a template that is not a KeyTemplate, must
        // both fail.
        assertThrows(CryptoException.class, () -> wrapper.unwrap(KEY_VALUE));
        assertThrows(CryptoException.class, () -> wrapper.unwrap(KEY_VALUE, "not a template"));
        // Fifteen bytes from bytes(15, 0) are not a whole AES block, so the token refuses and its
        // PKCS11Exception must be the cause.
        CryptoException cardError = assertThrows(CryptoException.class, () -> wrapper.unwrap(bytes(15, 0), newAesTemplate("wrong-length")));
        assertTrue(cardError.getCause() instanceof PKCS11Exception);
        // This template was never created on the token, so the label lookup fails and
        // SmartCardException must be the cause.
        CryptoException notOnCard = assertThrows(CryptoException.class, () -> wrapper.wrap(newAesTemplate("not-on-card")));
        assertTrue(notOnCard.getCause() instanceof SmartCardException);
    }

    private static void assertValueOnCard(Key aKey)
            throws PKCS11Exception
    {
        // An attribute with no value is filled by the token with the key's bytes, read through the
        // handle the unwrap stored.
        CK_ATTRIBUTE[] value = {new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)};
        smartCard.getAttributeValue(sessionId, ((KeyTemplate) aKey).getKeyId(), value);
        assertArrayEquals(KEY_VALUE, value[0].getByteArray());
    }

    private static KeyTemplate newAesTemplate(String aLabel)
    {
        // A bare AES secret-key template with only class, type and label; its key id starts unset.
        return new KeyTemplate(aLabel, "AES", PKCS11Constants.CKO_SECRET_KEY, PKCS11Constants.CKK_AES);
    }

    private static SecretKey aesKey(byte[] aValue)
            throws Exception
    {
        return SecretKeyFactory.getInstance("AES", provider).generateSecret(new SecretKeySpec(aValue, "AES"));
    }

    /**
     * Runs a SunJCE cipher keyed always with WRAPPING_VALUE; a null IV is for a mode without one,
     * such as ECB.
     */
    private static byte[] software(String aTransformation, int aMode, byte[] aIV, byte[] aInput)
            throws Exception
    {
        Cipher cipher = Cipher.getInstance(aTransformation, "SunJCE");
        SecretKeySpec key = new SecretKeySpec(WRAPPING_VALUE, "AES");
        if (aIV == null)
        {
            cipher.init(aMode, key);
        }
        else
        {
            cipher.init(aMode, key, new IvParameterSpec(aIV));
        }
        return cipher.doFinal(aInput);
    }

    /**
     * Builds aLength bytes counting up from aFirst, wrapping modulo 256 through the byte cast;
     * bytes(4, 254) gives 254, 255, 0, 1 as unsigned values.
     */
    private static byte[] bytes(int aLength, int aFirst)
    {
        byte[] value = new byte[aLength];
        for (int i = 0; i < aLength; i++)
        {
            value[i] = (byte) (aFirst + i);
        }
        return value;
    }
}
