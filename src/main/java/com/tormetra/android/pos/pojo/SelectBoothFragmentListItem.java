/*
 * Row model for the booth choice: getId and getBooth give the selection, and toString supplies the
 * row text.
 */
package com.tormetra.android.pos.pojo;

import com.tormetra.base.pojo.Booth;

/** One booth in the booth choice; the list shows its name, marked when it belongs to the licence's principal. */
public class SelectBoothFragmentListItem {

    private final long id;
    private final String name;
    private final Booth booth;
    private final boolean licencePrincipalBooth;

    public SelectBoothFragmentListItem(long id, String name, Booth booth, boolean licencePrincipalBooth) {
        this.id = id;
        this.name = name;
        this.booth = booth;
        this.licencePrincipalBooth = licencePrincipalBooth;
    }

    public long getId() {
        return id;
    }

    public Booth getBooth() {
        return booth;
    }

    @Override
    public String toString() {
        // A principal booth named "Main" shows as "Main *"; any other booth shows just "Main".
        return licencePrincipalBooth ? name + " *" : name;
    }
}
