/*
 * Public key record tied to a signcreator; the constructor fills everything except validtil, which
 * stays 0 until setValidtil sets an end.
 */
package com.tormetra.base.pojo;

/** A signcreator's public key (X.509, Base64) and the time range it is valid in; validtil 0 means open. */
public class Publickey {

    private long id;
    private long signcreator_id;
    private String publickey;
    private String algorithm;
    private long validfrom;
    private long validtil;

    public Publickey() {
    }

    public Publickey(long id, long signcreator_id, String publickey, String algorithm, long validfrom) {
        this.id = id;
        this.signcreator_id = signcreator_id;
        this.publickey = publickey;
        this.algorithm = algorithm;
        this.validfrom = validfrom;
    }

    public long getValidfrom() {
        return validfrom;
    }

    /**
     * Only validfrom can be read back; the key text, the algorithm and validtil are write-only
     * here.
     */
    public void setValidtil(long validtil) {
        this.validtil = validtil;
    }
}
