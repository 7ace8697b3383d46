/*
 * Stores a province, city, search keyword and a found flag, and moves them through a DataBuffer in
 * the order province, city, keyword, found.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.core.map;

import cn.com.albetor.j2me.eric.utils.DataBuffer;

/**
 * Place entry whose equals ignores found, so two records differing only in that flag are equal.
 */
public final class PlaceRecord {
    private String province;
    private String city;
    private String keyword;
    private boolean found;

    public final String toString() {
        // super.toString() puts the default class-and-hash form before the fields.
        return super.toString() + ", " + province + ", " + city + ", " + keyword + ", " + found;
    }

    public final boolean equals(Object obj) {
        // Rejects null before the type check; instanceof alone would also give false here.
        if (obj == null) {
            return false;
        }
        if (obj instanceof PlaceRecord) {
            PlaceRecord source = (PlaceRecord) obj;
            // Each comparison is called on this instance's own field, and all three strings must
            // match.
            if (province.equals(source.province) && city.equals(source.city)
                    && keyword.equals(source.keyword)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void readFrom(DataBuffer aSource) {
        province = aSource.readString();
        city = aSource.readString();
        keyword = aSource.readString();
        // found is the one boolean after three strings; writeTo must write the same layout for
        // records to read back correctly.
        found = aSource.readBoolean();
    }

    public final void writeTo(DataBuffer aTarget) {
        aTarget.writeString(province);
        aTarget.writeString(city);
        aTarget.writeString(keyword);
        aTarget.writeBoolean(found);
    }

    public final String getCity() {
        return city;
    }

    public final void setCity(String aCity) {
        city = aCity;
    }

    public final String getKeyword() {
        return keyword;
    }

    public final void setKeyword(final String aKeyword) {
        keyword = aKeyword;
    }

    public final boolean isFound() {
        return found;
    }

    /**
     * The parameter has the same name as the field, so this.found is needed to assign the field.
     */
    public final void setFound(
            boolean found) {
        this.found = found;
    }

    public final String getProvince() {
        return province;
    }

    public final void setProvince(String aProvince) {
        province = aProvince;
    }

}
