/*
 * Wraps a single email address string that is set once in the constructor and, with no setter,
 * stays fixed afterwards.
 */
package pritatia.cv.krioleventclient.models;

public class EnderecoEmail {
    private String enderecoEmail;

    public EnderecoEmail(String _enderecoEmail) {
        this.enderecoEmail = _enderecoEmail;
    }

    public String getEnderecoEmail() {
        return enderecoEmail;
    }
}
