/*
 * Static device helpers for a MIDP phone: sending a text message over a Wireless Messaging API
 * connection, asking the platform to dial a number, finding a device identifier from vendor system
 * properties, loading a class resource as bytes, and sleeping. A class initializer gathers a fixed
 * list of system properties into systemInfo once, when the class is first used. sendSms,
 * readResource and pause catch their exceptions and report failure as false, null or nothing.
 */
package cn.com.albetor.j2me.eric.utils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import cn.com.albetor.j2me.eric.node.Screen2;

public final class DeviceUtils {
   public static boolean proxied = true;
   public static boolean touchEnabled = true;
   public static boolean keyRepeat = false;
   public static final String[] propertyKeys = new String[] {
         "microedition.platform", "microedition.encoding",
         "microedition.configuration", "microedition.profiles",
         "microedition.locale",
         "microedition.io.file.FileConnection.version", "file.separator",
         "microedition.commports", "microedition.hostname",
         "microedition.smartcardslots", "microedition.pim.version",
         "microedition.location.version", "microedition.sip.version",
         "microedition.m3g.version", "microedition.jtwi.version",
         "wireless.messaging.sms.smsc", "wireless.messaging.mms.mmsc",
         "CHAPI-Version" };
   public static String systemInfo = "";

   /**
    * An interrupt ends the sleep early and is swallowed, so callers cannot tell a full pause from
    * a cut one.
    */
   public static void pause(int time) {
      try {
         Thread.sleep(time);
      } catch (Exception ex) {
      }
   }

   /**
    * Synchronized on the class, so only one message is sent at a time. Any failure, including a
    * null phone, returns false because the whole body is inside the try. The connection is closed
    * in finally on both paths.
    */
   public static synchronized boolean sendSms(String content, String phone) {
      MessageConnection conn = null;

      try {
         String address = "sms://+86" + phone;
         if (phone.startsWith("10")) {
            address = "sms://" + phone;
         }

         conn = (MessageConnection) Connector.open(address);
         TextMessage txtMessage = (TextMessage) conn
               .newMessage(MessageConnection.TEXT_MESSAGE);
         txtMessage.setPayloadText(content);
         conn.send(txtMessage);
         return true;
      } catch (Exception ex) {
         return false;
      } finally {
         try {
            if (conn != null) {
               conn.close();
            }
         } catch (Exception ex) {
         }
      }
   }

   public static void dial(String phone) throws ConnectionNotFoundException {
      // The number follows "tel:" directly, as the tel URL scheme wants.
      Screen2.app.getCanvas().getMidlet().platformRequest("tel:" + phone);
   }

   /**
    * Tries the vendor keys in order and returns the first non-empty value, trimmed. Without one it
    * falls back to the profiles and configuration properties joined by an underscore, such as
    * "MIDP-2.0_CLDC-1.1". A missing property appears as "null" in that string.
    */
   public static String readImei() {
      String[] keys = new String[] { "com.nokia.mid.imei",
            "com.siemens.IMEI", "com.sonyericsson.imei",
            "com.sonyericsson.IMEI", "IMEI", "imei" };

      for (int i = 0; i < keys.length; ++i) {
         String tmp = System.getProperty(keys[i]);
         if ((tmp != null) && tmp.length() > 0) {
            return tmp.trim();
         }
      }

      String pro = System.getProperty("microedition.profiles");
      String cfg = System.getProperty("microedition.configuration");
      if (pro != null) {
         pro = pro.trim();
      }

      if (cfg != null) {
         cfg = cfg.trim();
      }

      return pro + "_" + cfg;
   }

   private DeviceUtils() {
   }

   /**
    * Returns null when any exception is thrown while opening or reading. The stream is closed in
    * finally on both paths, and a failing close is ignored.
    */
   public static byte[] readResource(Class cls, String name) {
      InputStream in = null;

      byte[] data;
      try {
         in = cls.getResourceAsStream(name);
         // The stream is read to its end: available() may report only part of it, and a read may
         // give fewer bytes than asked.
         data = IoUtils.readBytes(in, -1);
      } catch (Exception ex) {
         return null;
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (Exception ex) {
            }
         }
      }

      return data;
   }

   static {
      // Runs after the field initializers, which come first in the source, so propertyKeys and the
      // empty systemInfo are ready. Each line is "key,value", with lines joined by newlines and no
      // trailing one. An absent property appears as "null".
      for (int i = 0; i < propertyKeys.length; ++i) {
         systemInfo = systemInfo + propertyKeys[i] + ","
               + System.getProperty(propertyKeys[i]);
         if (i != propertyKeys.length - 1) {
            systemInfo = systemInfo + "\n";
         }
      }

   }
}
