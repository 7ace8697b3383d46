/*
 * Holds map display settings and persists them, together with static flags owned by DeviceUtils
 * and ConnectionManager, through a DataBuffer. readFrom and writeTo share one fixed layout of four
 * booleans, three bytes and one boolean, so any change to one method must be made in the other or
 * stored settings read back shifted.
 */
package cn.com.albetor.ezmap2.j2me.eric.client.core;

import cn.com.albetor.j2me.eric.net.ConnectionManager;
import cn.com.albetor.j2me.eric.utils.DataBuffer;
import cn.com.albetor.j2me.eric.utils.DeviceUtils;

public final class ClientSettings {
    public boolean showLabels = true;
    public boolean listLayout;
    public int fontSize = 8;
    public int barHeight;
    public boolean mapFontBorder = true;

    public final void readFrom(DataBuffer buffer) {
        // Reading overwrites these static flags for the whole program, not just for this instance.
        DeviceUtils.touchEnabled = buffer.readBoolean();
        DeviceUtils.keyRepeat = buffer.readBoolean();
        showLabels = buffer.readBoolean();
        listLayout = buffer.readBoolean();
        // Stored as a single byte, so fontSize and barHeight only survive a round trip when they
        // fit the byte range readByte returns.
        fontSize = buffer.readByte();
        barHeight = buffer.readByte();
        ConnectionManager.transportMode = buffer.readByte();
        mapFontBorder = buffer.readBoolean();
    }

    public final void writeTo(DataBuffer buffer) {
        buffer.writeBoolean(DeviceUtils.touchEnabled);
        buffer.writeBoolean(DeviceUtils.keyRepeat);
        buffer.writeBoolean(showLabels);
        buffer.writeBoolean(listLayout);
        buffer.writeByte(fontSize);
        buffer.writeByte(barHeight);
        buffer.writeByte(ConnectionManager.transportMode);
        buffer.writeBoolean(mapFontBorder);
    }

}
