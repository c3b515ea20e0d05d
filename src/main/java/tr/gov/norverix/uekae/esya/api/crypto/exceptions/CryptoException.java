/*
 * Checked exception for the crypto layer; the two-argument form keeps the lower-level cause, which
 * the tests inspect.
 */
package tr.gov.norverix.uekae.esya.api.crypto.exceptions;

public class CryptoException extends Exception
{
    public CryptoException(String aMessage)
    {
        super(aMessage);
    }

    public CryptoException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }
}
