package cn.com.albetor.ezmap2.j2me.eric.client.core.map;

import cn.com.albetor.j2me.eric.utils.DataBuffer;

/**
 * Place entry whose equals ignores visible, so two records differing only in visibility are equal.
 */
public final class PlaceRecord {
    private String code;
    private String title;
    private String address;
    private boolean visible;

    public final String toString() {
        return super.toString() + ", " + code + ", " + title + ", " + address + ", " + visible;
    }

    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof PlaceRecord) {
            PlaceRecord source = (PlaceRecord) obj;
            if (code.equals(source.code) && title.equals(source.title)
                    && address.equals(source.address)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The boolean comes last, matching the field order in writeTo.
     */
    public final void readFrom(DataBuffer aSource) {
        code = aSource.readString();
        title = aSource.readString();
        address = aSource.readString();
        visible = aSource.readBoolean();
    }

    public final void writeTo(DataBuffer aTarget) {
        aTarget.writeString(code);
        aTarget.writeString(title);
        aTarget.writeString(address);
        aTarget.writeBoolean(visible);
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String aTitle) {
        title = aTitle;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(final String aAddress) {
        address = aAddress;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(
            boolean visible) {
        this.visible = visible;
    }

    public final String getCode() {
        return code;
    }

    public final void setCode(String aID) {
        code = aID;
    }

}
