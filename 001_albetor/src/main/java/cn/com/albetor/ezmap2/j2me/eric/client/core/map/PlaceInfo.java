/*
 * Holds a province, city and from/to pair as strings. equals compares all four fields, and
 * readFrom and writeTo move them through a DataBuffer in one shared fixed order.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.core.map;

import cn.com.albetor.j2me.eric.utils.DataBuffer;

public final class PlaceInfo {
    private String province;
    private String city;
    private String from;
    private String to;

    public final String toString() {
        // super.toString() puts the default class-and-hash form before the four fields.
        return super.toString() + ", " + province + ", " + city + ", " + from + ", " + to;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof PlaceInfo) {
            PlaceInfo source = (PlaceInfo) obj;
            // All four strings must match for equality; each comparison is called on this
            // instance's own field.
            if (province.equals(source.province) && city.equals(source.city)
                    && from.equals(source.from) && to.equals(source.to)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void readFrom(DataBuffer aSource) {
        province = aSource.readString();
        city = aSource.readString();
        from = aSource.readString();
        to = aSource.readString();
    }

    /**
     * Must keep the order readFrom uses, or the strings come back in the wrong fields.
     */
    public final void writeTo(DataBuffer aTarget) {
        aTarget.writeString(province);
        aTarget.writeString(city);
        aTarget.writeString(from);
        aTarget.writeString(to);
    }

    public final String getCity() {
        return city;
    }

    public final void setCity(final String aCity) {
        city = aCity;
    }

    public final String getFrom() {
        return from;
    }

    public final void setFrom(String aFrom) {
        from = aFrom;
    }

    public final String getTo() {
        return to;
    }

    public final void setTo(String aTo) {
        to = aTo;
    }

    public final String getProvince() {
        return province;
    }

    public final void setProvince(final String aProvince) {
        province = aProvince;
    }
}
