/*
 * Checked exception SmartCard throws when no object on the token has the requested key label.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

public class SmartCardException extends Exception
{
    public SmartCardException(String aMessage)
    {
        super(aMessage);
    }
}
