/*
 * Alarm-config reply, successful only on opcode ok, with its flags in a nested ConfigList.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SS_USER_ALARM_CONFIG_ACK extends BaseTcpResponse {
    public ConfigList config_list;

    private enum OpCode {
        ok
    }

    @Override
    public boolean isSuccess() {
        return OpCode.ok.toString().equalsIgnoreCase(opcode);
    }

    /**
     * Plain holder for four int switches, each named as an off setting.
     */
    public static class ConfigList {
        public int msg_preview_off;
        public int push_sound_off;
        public int chat_push_off;
        public int online_noti_off;
    }
}
