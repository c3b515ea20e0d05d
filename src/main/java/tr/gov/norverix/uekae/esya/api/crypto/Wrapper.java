/*
 * Contract for a key wrapper: an implementation is set up with init, from a key and optionally
 * algorithm parameters, then wraps keys into bytes or unwraps bytes into keys, optionally shaped
 * by a template object, reporting failures as CryptoException.
 */
package tr.gov.norverix.uekae.esya.api.crypto;

import java.security.Key;

import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.crypto.params.AlgorithmParams;

public interface Wrapper
{
    void init(Key aKey)
            throws CryptoException;

    void init(Key aKey, AlgorithmParams aParams)
            throws CryptoException;

    byte[] wrap(Key aKey)
            throws CryptoException;

    Key unwrap(byte[] aData)
            throws CryptoException;

    Key unwrap(byte[] aData, Object aKeyTemplate)
            throws CryptoException;

    boolean isWrapper();
}
