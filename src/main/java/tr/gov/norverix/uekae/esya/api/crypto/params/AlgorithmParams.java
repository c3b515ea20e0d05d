/*
 * Marker type for parameters given to Wrapper.init; it declares no methods.
 */
package tr.gov.norverix.uekae.esya.api.crypto.params;

public interface AlgorithmParams
{
}
