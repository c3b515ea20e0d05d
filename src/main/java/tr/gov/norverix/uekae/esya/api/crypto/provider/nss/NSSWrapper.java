/*
 * Wraps and unwraps keys through a PKCS#11 smart card session, using a stored wrapping key and a
 * mechanism chosen from the configured algorithm. init turns the caller's key into a KeyTemplate:
 * it imports an RSA public key onto the card, or finds the card handle and label of an existing
 * token key by reflection. wrap and unwrap then call checkMechanism, which picks the CK_MECHANISM
 * from wrapAlg, the stored params and whether the other key is asymmetric, and hand it to the
 * SmartCard together with the stored template. init must run before wrap or unwrap, because both
 * read the keyTemplate and params fields that only init sets. Every message and the reflected
 * class and method names come from a string table that is built by the static initializer and read
 * through decode.
 */
package tr.gov.norverix.uekae.esya.api.crypto.provider.nss;

import java.lang.reflect.Method;
import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.uekae.esya.api.crypto.Wrapper;
import tr.gov.norverix.uekae.esya.api.crypto.alg.WrapAlg;
import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.crypto.params.AlgorithmParams;
import tr.gov.norverix.uekae.esya.api.crypto.params.ParamsWithIV;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplateFactory;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAKeyPairTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAPublicKeyTemplate;

public class NSSWrapper implements Wrapper
{
	/**
	 * Algorithm given at construction. checkMechanism compares it against fixed WrapAlg constants
	 * to choose the card mechanism.
	 */
	private WrapAlg wrapAlg;
	/**
	 * Only read by isWrapper. Neither wrap nor unwrap looks at it.
	 */
	private boolean wrapMode;
    private SmartCard smartCard;
    /**
     * PKCS#11 session handle passed to every SmartCard call, so the key objects this class creates
     * or reads live in this session.
     */
    private long sessionId;
	/**
	 * Wrapping or unwrapping key on the card, set by init. Every call to wrap and unwrap uses it
	 * as the key that does the wrapping.
	 */
	private KeyTemplate keyTemplate;
	/**
	 * Optional parameters from init. A ParamsWithIV here supplies the IV for the AES CBC
	 * mechanisms, and any other type counts as having no IV.
	 */
	private AlgorithmParams params;
	/**
	 * Rebuilt by checkMechanism at the start of every wrap and unwrap, so a value left from an
	 * earlier call is never reused.
	 */
	private CK_MECHANISM mechanism;

	/**
	 * Stores its arguments only. Nothing reaches the card until init runs.
	 */
	public NSSWrapper(WrapAlg aWrapAlg, boolean wrapMode, SmartCard nssCard, long sessionID)
            throws CryptoException
    {
		this.wrapAlg = aWrapAlg;
		this.wrapMode = wrapMode;
        this.smartCard = nssCard;
		this.sessionId = sessionID;
	}

	@Override
	public void init(Key aKey)
            throws CryptoException
    {
		// A null params value means the plain AES algorithms fall back to ECB, and the AES CBC
		// algorithms fail in checkMechanism.
		init(aKey, null);
	}

	@Override
	public void init(Key aKey, AlgorithmParams aParams)
            throws CryptoException
    {
		// A public RSA key from outside the card has no card object, so it is imported first. The
		// template then refers to the imported key.
		if (aKey instanceof RSAPublicKey)
        {
			// The label is a table prefix followed by the current time in milliseconds, which
			// keeps labels apart for imports made in different milliseconds.
			String label = decode(-17875, 15417) + System.currentTimeMillis();
			// keyTemplate is assigned before the import, so a failed import still leaves this
			// template in the field.
			keyTemplate = new RSAPublicKeyTemplate(label, (RSAPublicKey) aKey);
			try
            {
				// The key pair template carries a null private part, so only the public half is
				// written to the card.
				smartCard.importKeyPair(sessionId, new RSAKeyPairTemplate((RSAPublicKeyTemplate) keyTemplate, null));
			}
            catch (PKCS11Exception pe)
            {
				// PKCS#11 and smart card failures each get their own prefix, with the cause's
				// message appended and the cause kept.
				throw new CryptoException(decode(-17873, -3054) + pe.getMessage(), pe);
			}
            catch (SmartCardException e)
            {
				throw new CryptoException(decode(-17876, -16382) + e.getMessage(), e);
			}
		}
        else if (aKey instanceof KeyTemplate)
        {
			// A KeyTemplate is taken as it is, on the assumption that it already describes a card
			// object.
			keyTemplate = (KeyTemplate) aKey;
		}
        else if (aKey instanceof PrivateKey || aKey instanceof SecretKey)
        {
			// Private and secret keys must be token-backed objects; toKeyTemplate finds their
			// handle and label.
			keyTemplate = toKeyTemplate(aKey);
		}
        else
        {
			// Any other key type, and also null because instanceof fails for null, is rejected
			// before params are touched.
			throw new CryptoException(decode(-17888, -14870));
		}
		// params is stored only after the key is accepted, so a rejected key leaves the earlier
		// params in place.
		this.params = aParams;
    }

	@Override
	public byte[] wrap(Key aKey)
            throws CryptoException
    {
		KeyTemplate keyToWrap;
        // A key that is not yet a template is converted the same way init converts private and
        // secret keys, so it must be a token key on the same card.
        if (!(aKey instanceof KeyTemplate))
        {
            keyToWrap = toKeyTemplate(aKey);
        }
        else
        {
            keyToWrap = (KeyTemplate) aKey;
        }
        // The choice between padded and unpadded AES CBC depends on the key being wrapped, not on
        // the wrapping key.
        checkMechanism(keyToWrap instanceof AsymmKeyTemplate);
        try
        {
            // this.keyTemplate wraps keyToWrap with the mechanism just built. The result is the
            // wrapped key bytes the card returns.
            return smartCard.wrapKey(sessionId, mechanism, this.keyTemplate, keyToWrap);
        }
        catch (Exception ex)
        {
            // Every failure from the card, checked or unchecked, becomes a CryptoException with
            // the cause's message appended.
            throw new CryptoException(decode(-17878, -13243) + ex.getMessage(), ex);
        }
	}

	/**
	 * Builds a KeyTemplate for a key object that already lives on the card, reading its handle by
	 * reflection and its label from the card.
	 */
	private KeyTemplate toKeyTemplate(Key key)
            throws CryptoException
    {
		try
        {
			// The class name comes from the table. The key must be an instance of that class, or a
			// subclass of it, for the handle method below to apply.
			Class<?> tokenKeyClass = Class.forName(decode(-17884, 18914));
			if (!(tokenKeyClass.isAssignableFrom(key.getClass()))) {
				// This exception is thrown inside the try, so the catch below wraps it again, and
				// its message ends up after the outer prefix.
				throw new CryptoException(decode(-17877, -21264));
			}

			// getDeclaredMethod finds only a method declared on that exact class with no
			// parameters. setAccessible lets it be called even if it is not public.
			Method handleMethod = tokenKeyClass.getDeclaredMethod(decode(-17874, 12568));
			handleMethod.setAccessible(true);
			// The reflected method's result is unboxed to a long. A null result throws a
			// NullPointerException, which the catch below turns into a CryptoException.
			long handle = (Long) handleMethod.invoke(key);
			
			// A one-entry template asks the card only for CKA_LABEL. getAttributeValue fills
			// pValue in place, and that array is what gets read afterwards.
			CK_ATTRIBUTE[] template = {new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)};
			smartCard.getAttributeValue(sessionId, handle, template);
			
			// Fallback label of a table prefix plus the current time in milliseconds, used when
			// the card returns no label value.
			String label = decode(-17885, -10181) + System.currentTimeMillis();
			if (template[0].pValue != null) {
				// A char[] label becomes its text. Any other non-null value goes through
				// String.valueOf, which uses that object's toString.
				label = template[0].pValue instanceof char[] ? new String((char[]) template[0].pValue) : String.valueOf(template[0].pValue);
			}
			KeyTemplate kt = KeyTemplateFactory.getKeyTemplate(label, key);
			// Setting the key id to the card handle ties the new template to the existing card
			// object instead of a new one.
			kt.setKeyId(handle);
			return kt;
		}
        catch (Exception ex)
        {
			// Class loading, reflection, card and factory errors all end up here with one prefix
			// and the cause's message.
			throw new CryptoException(decode(-17887, -14705) + ex.getMessage(), ex);
		}
    }

	/**
	 * Sets the mechanism field from wrapAlg and params. isAsymmetric only matters for the AES CBC
	 * algorithms.
	 */
	private void checkMechanism(boolean isAsymmetric)
            throws CryptoException
    {
		// Both RSA names map to CKM_RSA_PKCS, the PKCS #1 v1.5 mechanism. Params and isAsymmetric
		// are ignored for them.
		if ((wrapAlg.equals(WrapAlg.RSA_PKCS1)) || (wrapAlg.equals(WrapAlg.RSA_ECB_PKCS1))) {
			mechanism = new CK_MECHANISM(PKCS11Constants.CKM_RSA_PKCS);
		} else if ((wrapAlg.equals(WrapAlg.AES128)) || (wrapAlg.equals(WrapAlg.AES192)) || (wrapAlg.equals(WrapAlg.AES256))) {
			// For plain AES, an IV in params switches from ECB to unpadded CBC with that IV.
			// Without an IV, ECB is used and needs none.
			if (this.params instanceof ParamsWithIV) {
				mechanism = new CK_MECHANISM(PKCS11Constants.CKM_AES_CBC, ((ParamsWithIV) this.params).getIV());
			} else
				mechanism = new CK_MECHANISM(PKCS11Constants.CKM_AES_ECB);
		}
		else if ((this.wrapAlg.equals(WrapAlg.AES128_CBC)) || (this.wrapAlg.equals(WrapAlg.AES192_CBC)) || (this.wrapAlg.equals(WrapAlg.AES256_CBC)))
		{
			// The CBC algorithms refuse to run without an IV. This uses the same message prefix as
			// an unknown algorithm, followed by the algorithm's name.
			if (!(this.params instanceof ParamsWithIV)) {
				throw new CryptoException(decode(-17886, 8881) + this.wrapAlg.getName());
			}
			// Under PKCS#11, CKM_AES_CBC requires input that is a whole number of 16-byte blocks,
			// while CKM_AES_CBC_PAD adds PKCS padding. Asymmetric keys get the padded form.
			if (isAsymmetric) {
				mechanism = new CK_MECHANISM(PKCS11Constants.CKM_AES_CBC_PAD, ((ParamsWithIV) this.params).getIV());
			} else {
				mechanism = new CK_MECHANISM(PKCS11Constants.CKM_AES_CBC, ((ParamsWithIV) this.params).getIV());
			}
		} else
			throw new CryptoException(decode(-17886, 8881) + this.wrapAlg.getName());
	}

	@Override
	public Key unwrap(byte[] data)
            throws CryptoException
    {
		// Unwrapping without a target template always fails. Callers must use the two-argument
		// form.
		throw new CryptoException(decode(-17883, -4045));
	}

	@Override
	public Key unwrap(byte[] data, Object aKeyTemplate)
            throws CryptoException
    {
		// A null template also fails this check, and string concatenation prints it as "null" in
		// the message.
		if (!(aKeyTemplate instanceof KeyTemplate))
		{
			throw new CryptoException(decode(-17882, 4740) + aKeyTemplate);
		}
		KeyTemplate newTemplate = (KeyTemplate) aKeyTemplate;
		// As in wrap, the mechanism depends on the type of the key being produced, here the target
		// template.
		checkMechanism(newTemplate instanceof AsymmKeyTemplate);
		try
        {
			// this.keyTemplate is the unwrapping key, data is the wrapped bytes, and newTemplate
			// describes the key to create on the card.
			smartCard.unwrapKey(this.sessionId, this.mechanism, this.keyTemplate, data, newTemplate);
		} 
        catch (Exception e)
        {
			// Unlike in wrap, the cause's message is not appended here. Only the cause object is
			// kept.
			throw new CryptoException(decode(-17881, 30656), e);
		}
		// Returns the caller's own template object, not a new key object.
		return newTemplate;
	}

	@Override
	public boolean isWrapper() 
    {
		// Returns the flag given to the constructor.
		return this.wrapMode;
	}

    /**
     * Strings from the static initializer, after its first XOR pass. decode runs a second pass on
     * them.
     */
    private static final String[] encoded;
    /**
     * Decoded results, filled lazily by index. Entries stay null until first asked for.
     */
    private static final String[] cache;

    // Decodes and caches an entry of the encoded string table
    private static String decode(int n, int k)
    {
        // The index is the low 16 bits of n XOR 0xFFFFBA26. For example, -17875 is 0xFFFFBA2D,
        // which gives 0x000B, so index 11. Every call site in this class lands on an index from 0
        // to 13.
        int i = n ^ 0xFFFFBA26;
        i &= 0xFFFF;

        // Each entry is decoded once. Later calls with the same n return the cached interned
        // string, whatever k they pass.
        if (cache[i] == null)
        {
            // A copy of the stored string is decoded in place, so the table entry itself never
            // changes.
            char[] value = encoded[i].toCharArray();

            int mask;
            // The low byte of the first stored char picks a mask from a fixed 256-entry table. For
            // example, a first byte of 3 gives 95, and byte 255 falls to the default of 65.
            switch (value[0] & 0xFF)
            {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 0;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 95;
                    break;
                case 4:
                    mask = 79;
                    break;
                case 5:
                    mask = 20;
                    break;
                case 6:
                    mask = 207;
                    break;
                case 7:
                    mask = 225;
                    break;
                case 8:
                    mask = 129;
                    break;
                case 9:
                    mask = 119;
                    break;
                case 10:
                    mask = 239;
                    break;
                case 11:
                    mask = 77;
                    break;
                case 12:
                    mask = 135;
                    break;
                case 13:
                    mask = 52;
                    break;
                case 14:
                    mask = 178;
                    break;
                case 15:
                    mask = 166;
                    break;
                case 16:
                    mask = 28;
                    break;
                case 17:
                    mask = 173;
                    break;
                case 18:
                    mask = 176;
                    break;
                case 19:
                    mask = 130;
                    break;
                case 20:
                    mask = 148;
                    break;
                case 21:
                    mask = 68;
                    break;
                case 22:
                    mask = 78;
                    break;
                case 23:
                    mask = 191;
                    break;
                case 24:
                    mask = 16;
                    break;
                case 25:
                    mask = 63;
                    break;
                case 26:
                    mask = 27;
                    break;
                case 27:
                    mask = 208;
                    break;
                case 28:
                    mask = 104;
                    break;
                case 29:
                    mask = 33;
                    break;
                case 30:
                    mask = 38;
                    break;
                case 31:
                    mask = 155;
                    break;
                case 32:
                    mask = 41;
                    break;
                case 33:
                    mask = 53;
                    break;
                case 34:
                    mask = 14;
                    break;
                case 35:
                    mask = 240;
                    break;
                case 36:
                    mask = 196;
                    break;
                case 37:
                    mask = 159;
                    break;
                case 38:
                    mask = 2;
                    break;
                case 39:
                    mask = 241;
                    break;
                case 40:
                    mask = 25;
                    break;
                case 41:
                    mask = 219;
                    break;
                case 42:
                    mask = 84;
                    break;
                case 43:
                    mask = 185;
                    break;
                case 44:
                    mask = 190;
                    break;
                case 45:
                    mask = 171;
                    break;
                case 46:
                    mask = 180;
                    break;
                case 47:
                    mask = 209;
                    break;
                case 48:
                    mask = 117;
                    break;
                case 49:
                    mask = 244;
                    break;
                case 50:
                    mask = 67;
                    break;
                case 51:
                    mask = 15;
                    break;
                case 52:
                    mask = 100;
                    break;
                case 53:
                    mask = 138;
                    break;
                case 54:
                    mask = 112;
                    break;
                case 55:
                    mask = 215;
                    break;
                case 56:
                    mask = 42;
                    break;
                case 57:
                    mask = 31;
                    break;
                case 58:
                    mask = 232;
                    break;
                case 59:
                    mask = 160;
                    break;
                case 60:
                    mask = 58;
                    break;
                case 61:
                    mask = 64;
                    break;
                case 62:
                    mask = 91;
                    break;
                case 63:
                    mask = 204;
                    break;
                case 64:
                    mask = 188;
                    break;
                case 65:
                    mask = 250;
                    break;
                case 66:
                    mask = 229;
                    break;
                case 67:
                    mask = 3;
                    break;
                case 68:
                    mask = 131;
                    break;
                case 69:
                    mask = 123;
                    break;
                case 70:
                    mask = 149;
                    break;
                case 71:
                    mask = 214;
                    break;
                case 72:
                    mask = 9;
                    break;
                case 73:
                    mask = 29;
                    break;
                case 74:
                    mask = 99;
                    break;
                case 75:
                    mask = 242;
                    break;
                case 76:
                    mask = 105;
                    break;
                case 77:
                    mask = 245;
                    break;
                case 78:
                    mask = 19;
                    break;
                case 79:
                    mask = 108;
                    break;
                case 80:
                    mask = 220;
                    break;
                case 81:
                    mask = 1;
                    break;
                case 82:
                    mask = 113;
                    break;
                case 83:
                    mask = 193;
                    break;
                case 84:
                    mask = 143;
                    break;
                case 85:
                    mask = 75;
                    break;
                case 86:
                    mask = 181;
                    break;
                case 87:
                    mask = 21;
                    break;
                case 88:
                    mask = 134;
                    break;
                case 89:
                    mask = 177;
                    break;
                case 90:
                    mask = 139;
                    break;
                case 91:
                    mask = 246;
                    break;
                case 92:
                    mask = 34;
                    break;
                case 93:
                    mask = 101;
                    break;
                case 94:
                    mask = 210;
                    break;
                case 95:
                    mask = 116;
                    break;
                case 96:
                    mask = 120;
                    break;
                case 97:
                    mask = 227;
                    break;
                case 98:
                    mask = 168;
                    break;
                case 99:
                    mask = 83;
                    break;
                case 100:
                    mask = 22;
                    break;
                case 101:
                    mask = 238;
                    break;
                case 102:
                    mask = 237;
                    break;
                case 103:
                    mask = 236;
                    break;
                case 104:
                    mask = 96;
                    break;
                case 105:
                    mask = 198;
                    break;
                case 106:
                    mask = 76;
                    break;
                case 107:
                    mask = 179;
                    break;
                case 108:
                    mask = 195;
                    break;
                case 109:
                    mask = 146;
                    break;
                case 110:
                    mask = 57;
                    break;
                case 111:
                    mask = 107;
                    break;
                case 112:
                    mask = 216;
                    break;
                case 113:
                    mask = 132;
                    break;
                case 114:
                    mask = 187;
                    break;
                case 115:
                    mask = 248;
                    break;
                case 116:
                    mask = 55;
                    break;
                case 117:
                    mask = 254;
                    break;
                case 118:
                    mask = 156;
                    break;
                case 119:
                    mask = 222;
                    break;
                case 120:
                    mask = 140;
                    break;
                case 121:
                    mask = 51;
                    break;
                case 122:
                    mask = 212;
                    break;
                case 123:
                    mask = 133;
                    break;
                case 124:
                    mask = 69;
                    break;
                case 125:
                    mask = 255;
                    break;
                case 126:
                    mask = 230;
                    break;
                case 127:
                    mask = 87;
                    break;
                case 128:
                    mask = 125;
                    break;
                case 129:
                    mask = 60;
                    break;
                case 130:
                    mask = 90;
                    break;
                case 131:
                    mask = 80;
                    break;
                case 132:
                    mask = 141;
                    break;
                case 133:
                    mask = 89;
                    break;
                case 134:
                    mask = 200;
                    break;
                case 135:
                    mask = 199;
                    break;
                case 136:
                    mask = 121;
                    break;
                case 137:
                    mask = 47;
                    break;
                case 138:
                    mask = 111;
                    break;
                case 139:
                    mask = 26;
                    break;
                case 140:
                    mask = 144;
                    break;
                case 141:
                    mask = 150;
                    break;
                case 142:
                    mask = 203;
                    break;
                case 143:
                    mask = 40;
                    break;
                case 144:
                    mask = 126;
                    break;
                case 145:
                    mask = 243;
                    break;
                case 146:
                    mask = 97;
                    break;
                case 147:
                    mask = 86;
                    break;
                case 148:
                    mask = 152;
                    break;
                case 149:
                    mask = 223;
                    break;
                case 150:
                    mask = 235;
                    break;
                case 151:
                    mask = 35;
                    break;
                case 152:
                    mask = 48;
                    break;
                case 153:
                    mask = 5;
                    break;
                case 154:
                    mask = 142;
                    break;
                case 155:
                    mask = 18;
                    break;
                case 156:
                    mask = 66;
                    break;
                case 157:
                    mask = 165;
                    break;
                case 158:
                    mask = 70;
                    break;
                case 159:
                    mask = 115;
                    break;
                case 160:
                    mask = 167;
                    break;
                case 161:
                    mask = 226;
                    break;
                case 162:
                    mask = 24;
                    break;
                case 163:
                    mask = 189;
                    break;
                case 164:
                    mask = 136;
                    break;
                case 165:
                    mask = 109;
                    break;
                case 166:
                    mask = 50;
                    break;
                case 167:
                    mask = 172;
                    break;
                case 168:
                    mask = 201;
                    break;
                case 169:
                    mask = 234;
                    break;
                case 170:
                    mask = 13;
                    break;
                case 171:
                    mask = 85;
                    break;
                case 172:
                    mask = 170;
                    break;
                case 173:
                    mask = 221;
                    break;
                case 174:
                    mask = 71;
                    break;
                case 175:
                    mask = 252;
                    break;
                case 176:
                    mask = 206;
                    break;
                case 177:
                    mask = 32;
                    break;
                case 178:
                    mask = 56;
                    break;
                case 179:
                    mask = 11;
                    break;
                case 180:
                    mask = 202;
                    break;
                case 181:
                    mask = 103;
                    break;
                case 182:
                    mask = 43;
                    break;
                case 183:
                    mask = 128;
                    break;
                case 184:
                    mask = 161;
                    break;
                case 185:
                    mask = 62;
                    break;
                case 186:
                    mask = 217;
                    break;
                case 187:
                    mask = 137;
                    break;
                case 188:
                    mask = 253;
                    break;
                case 189:
                    mask = 224;
                    break;
                case 190:
                    mask = 153;
                    break;
                case 191:
                    mask = 118;
                    break;
                case 192:
                    mask = 12;
                    break;
                case 193:
                    mask = 213;
                    break;
                case 194:
                    mask = 92;
                    break;
                case 195:
                    mask = 98;
                    break;
                case 196:
                    mask = 30;
                    break;
                case 197:
                    mask = 88;
                    break;
                case 198:
                    mask = 233;
                    break;
                case 199:
                    mask = 249;
                    break;
                case 200:
                    mask = 164;
                    break;
                case 201:
                    mask = 194;
                    break;
                case 202:
                    mask = 197;
                    break;
                case 203:
                    mask = 151;
                    break;
                case 204:
                    mask = 124;
                    break;
                case 205:
                    mask = 154;
                    break;
                case 206:
                    mask = 61;
                    break;
                case 207:
                    mask = 114;
                    break;
                case 208:
                    mask = 174;
                    break;
                case 209:
                    mask = 106;
                    break;
                case 210:
                    mask = 46;
                    break;
                case 211:
                    mask = 94;
                    break;
                case 212:
                    mask = 175;
                    break;
                case 213:
                    mask = 157;
                    break;
                case 214:
                    mask = 184;
                    break;
                case 215:
                    mask = 163;
                    break;
                case 216:
                    mask = 6;
                    break;
                case 217:
                    mask = 186;
                    break;
                case 218:
                    mask = 37;
                    break;
                case 219:
                    mask = 39;
                    break;
                case 220:
                    mask = 4;
                    break;
                case 221:
                    mask = 211;
                    break;
                case 222:
                    mask = 73;
                    break;
                case 223:
                    mask = 17;
                    break;
                case 224:
                    mask = 145;
                    break;
                case 225:
                    mask = 36;
                    break;
                case 226:
                    mask = 183;
                    break;
                case 227:
                    mask = 74;
                    break;
                case 228:
                    mask = 59;
                    break;
                case 229:
                    mask = 44;
                    break;
                case 230:
                    mask = 93;
                    break;
                case 231:
                    mask = 102;
                    break;
                case 232:
                    mask = 169;
                    break;
                case 233:
                    mask = 192;
                    break;
                case 234:
                    mask = 247;
                    break;
                case 235:
                    mask = 8;
                    break;
                case 236:
                    mask = 127;
                    break;
                case 237:
                    mask = 158;
                    break;
                case 238:
                    mask = 72;
                    break;
                case 239:
                    mask = 218;
                    break;
                case 240:
                    mask = 110;
                    break;
                case 241:
                    mask = 162;
                    break;
                case 242:
                    mask = 122;
                    break;
                case 243:
                    mask = 251;
                    break;
                case 244:
                    mask = 231;
                    break;
                case 245:
                    mask = 81;
                    break;
                case 246:
                    mask = 23;
                    break;
                case 247:
                    mask = 147;
                    break;
                case 248:
                    mask = 7;
                    break;
                case 249:
                    mask = 182;
                    break;
                case 250:
                    mask = 45;
                    break;
                case 251:
                    mask = 54;
                    break;
                case 252:
                    mask = 228;
                    break;
                case 253:
                    mask = 82;
                    break;
                case 254:
                    mask = 205;
                    break;
                default:
                    mask = 65;
                    break;
            }

            // keyA is the low byte of k minus the mask, wrapped into 0 to 255. For example, k =
            // 15417 is 0x3C39, so with a mask of 100 this gives 57 - 100 + 256 = 213.
            int keyA = (k & 0xFF) - mask;
            if (keyA < 0)
            {
                keyA += 256;
            }

            // keyB uses bits 8 to 15 of k the same way. With k = 15417 and a mask of 100, 60 - 100
            // + 256 = 216. Negative k only contributes its low 16 bits.
            int keyB = ((k & 0xFFFF) >>> 8) - mask;
            if (keyB < 0)
            {
                keyB += 256;
            }

            // Even positions use keyA and odd positions use keyB, so the two bytes of k drive two
            // separate key streams.
            for (int j = 0; j < value.length; j++)
            {
                if (j % 2 == 0)
                {
                    value[j] ^= keyA;
                    // After each char, the key is rotated right by 3 within 8 bits and XORed with
                    // the decoded char. Each char's key therefore depends on every earlier char in
                    // its stream.
                    keyA = (keyA >>> 3 | keyA << 5) ^ value[j];
                    // The mask keeps the key to 8 bits even though a decoded char can be wider, so
                    // a char's bits above the low byte never feed into later keys.
                    keyA &= 255;
                }
                else
                {
                    value[j] ^= keyB;
                    keyB = (keyB >>> 3 | keyB << 5) ^ value[j];
                    keyB &= 255;
                }
            }
            // intern makes repeated lookups share one String instance.
            cache[i] = new String(value).intern();
        }
        return cache[i];
    }

    // Builds the encoded string table from two length-prefixed sources
    static
    {
        // Fourteen slots, matching the number of chunks across both sources. count advances once
        // per chunk.
        String[] decoded = new String[14];
        int count = 0;
        String source = "7d\272\251N\216\221\210$^O\0329\304d\226\267j\306\227\335\030x\217\276\203\335\025\360\230\005^\2634~\232F\323J\354\260\246\236\007^p\032\006\267\\\237\356\331n\366|\203[\370\033\364\222O\310K\200\364\2325\364\025pL\037\022d%\301\351\320\315|eC\2638\223\014\256\367\362\036\357Aq&\013\011\274\003\212\001?y \034\011\321Bp\220\001\316]\343\035~\377\364d\027\014`\002\361\316}Q\210\215\241\223\317_";
        int sourceLength = source.length();
        // Length of the first chunk in the first source, which is 21. Each later chunk's length is
        // the char stored just before that chunk.
        char chunkLength = '\u0015';
        // Starting at -1 lets the increment at the top of the loop move to 0 for the first chunk,
        // and past the length char for every later chunk.
        int position = -1;
        boolean secondSource = false;
        while (true)
        {
            position++;
            // For example, the first chunk covers chars 0 to 20. Char 21 holds the next length,
            // and the next chunk starts at 22.
            char[] chunk = source.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            // The do-while touches index 0 before testing, so every chunk must be at least one
            // char long.
            do
            {
                int key;
                // The XOR key cycles through seven values by position within the chunk and
                // restarts at 0 for each chunk. Index 7, for instance, uses 21 again, as index 0
                // does.
                switch (index % 7)
                {
                    case 0:
                        key = 21;
                        break;
                    case 1:
                        key = 5;
                        break;
                    case 2:
                        key = 77;
                        break;
                    case 3:
                        key = 60;
                        break;
                    case 4:
                        key = 28;
                        break;
                    case 5:
                        key = 35;
                        break;
                    default:
                        key = 78;
                        break;
                }
                chunk[index] = (char) (chunk[index] ^ key);
                index++;
            }
            while (index < chunk.length);
            decoded[count++] = new String(chunk).intern();

            // After this, position points at the char just past the chunk, which is either the
            // next chunk's length or the end of the source.
            position += chunkLength;
            if (position < sourceLength)
            {
                chunkLength = source.charAt(position);
                continue;
            }
            // The second source is read only once. Reaching its end stops the loop.
            if (secondSource)
            {
                break;
            }
            source = "\016<a!\342i\022t\314\205\024 Pg@4\007Z\235q\005,\374\242\023ZG\206)\357\262 z;\373\022\350\247G<\210w\030s}\011\225\227\263\321\002\030\306\245\266\303\013\303a\360\371\372\002*\010\365\300\256\006\377?\262\204$X\261\375\333\002\327\373\274\301.\037#\011\013\005\344{\257\326\247B\021\247N\223-\312\337o\265fN8\0229E\"D\317_\322\031|\212\232\334\303\356\3702\250\331f\025\326\\\251\344\334\021z\036\263S\024\027\270T\025\314\316\011<\026\220\022\307\352\316q%\032q\326\232\257\323\032\315\334\312\265CH\033f\212A\260\012\365\035?\3570\010i|\030%W\020\237\210\000\270\002\220x,!%\364\272K\311\375\204mj\240\300\204";
            sourceLength = source.length();
            // Chunks in the second source start with a length of 10 and are then length-prefixed
            // in the same way.
            chunkLength = '\n';
            position = -1;
            secondSource = true;
        }
        encoded = decoded;
        // The cache is sized to match the table, one slot per encoded entry.
        cache = new String[14];
    }
}
