/*
 * Links wire ids to message classes by reflecting over PacketType's static fields. The constructor
 * indexes each under "protocol_packet" and stamps its field name on it; getResponse turns a
 * received pair into a new instance of the same-named message class, and getPacketType maps a
 * class back.
 */
package com.calnotro.mobile.nets.tcp.packet;

import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class PacketHelper {
    private final String TAG = getClass().getSimpleName();

    private static PacketHelper sInstance;

    private Map<String, PacketType> mPacketMap = new HashMap<String, PacketType>();

    public PacketHelper() {
        Field[] fields = PacketType.class.getDeclaredFields();
        for (Field f : fields) {
            if (!f.getType().equals(PacketType.class)) {
                continue;
            }
            if (!Modifier.isStatic(f.getModifiers())) {
                continue;
            }

            PacketType packetType = null;
            try {
                packetType = (PacketType) f.get(null);
            } catch (Exception e) {
                continue;
            }
            // Writing the name onto the shared static instance lets getResponse build the class
            // name later.
            packetType.name = f.getName();

            // Protocol 3 and packet 7 give key "3_7"; a later field with the same pair overwrites
            // the earlier one.
            mPacketMap.put(packetType.protocol + "_" + packetType.packet, packetType);
        }
    }

    public static synchronized PacketHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PacketHelper();
        }
        return sInstance;
    }

    public BaseTcpResponse getResponse(int procotol, int packet) {
        PacketType packetType = mPacketMap.get(procotol + "_" + packet);
        // Unknown pairs return null, as do lookup or instantiation failures below.
        if (packetType == null) {
            return null;
        }
        String packageName = this.getClass().getPackage().getName();
        // Dropping the last segment turns ...nets.tcp.packet into ...nets.tcp, so the class is
        // sought in ...nets.tcp.message.
        int index = packageName.lastIndexOf(".");
        packageName = packageName.substring(0, index);

        String className = packageName + ".message." + packetType.name;

        Class<?> clazz;
        BaseTcpResponse response = null;
        try {
            clazz = Class.forName(className);
            response = (BaseTcpResponse) clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public PacketType getPacketType(Class<?> clazz) {
        String name = clazz.getSimpleName();

        PacketType packetType = null;
        try {
            Field field = PacketType.class.getDeclaredField(name);
            // A class without a matching static field leaves null after the stack trace is
            // printed.
            packetType = (PacketType) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packetType;
    }
}
