/*
 * Packet subclass whose toXML always returns null, so it carries no serialised content.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.Packet;

public class IQPacket extends Packet {
    @Override
    public String toXML() {
        return null;
    }
}
