package cn.com.albetor.ezmap2.j2me.eric.client.core.map;

import cn.com.albetor.j2me.eric.utils.DataBuffer;

/**
 * Place details stored as four strings; equals compares all four and throws if any of this
 * object's fields is null.
 */
public final class PlaceInfo {
    private String code;
    private String title;
    private String address;
    private String phone;

    public final String toString() {
        return super.toString() + ", " + code + ", " + title + ", " + address + ", " + phone;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof PlaceInfo) {
            PlaceInfo source = (PlaceInfo) obj;
            if (code.equals(source.code) && title.equals(source.title)
                    && address.equals(source.address) && phone.equals(source.phone)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Read order matches writeTo and must stay in step with it.
     */
    public final void readFrom(DataBuffer aSource) {
        code = aSource.readString();
        title = aSource.readString();
        address = aSource.readString();
        phone = aSource.readString();
    }

    public final void writeTo(DataBuffer aTarget) {
        aTarget.writeString(code);
        aTarget.writeString(title);
        aTarget.writeString(address);
        aTarget.writeString(phone);
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(final String aTitle) {
        title = aTitle;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String aAddress) {
        address = aAddress;
    }

    public final String getPhone() {
        return phone;
    }

    public final void setPhone(String aPhone) {
        phone = aPhone;
    }

    public final String getCode() {
        return code;
    }

    public final void setCode(final String aID) {
        code = aID;
    }
}
