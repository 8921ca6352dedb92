package ru.seltevo.bgbilling.common.bean;

/**
 * Работа с адресами IPv4, хранящимися как беззнаковые 32-битные числа в long.
 */
public final class IPUtils {

    private static final long MAX = 0xFFFFFFFFL;

    private IPUtils() {
    }

    /**
     * Подсеть IPv4: адрес, сеть, маска, первый и последний адрес хостов.
     */
    public static class Netv4 {
        public long address;
        public long network;
        public long netmask;
        public long hostMin;
        public long hostMax;
        public short bitmask;
    }

    public static String convertLongIpToString( long ip ) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /**
     * Сеть с маской bitmask, в которую входит адрес ip.
     */
    public static Netv4 getNet( long ip, short bitmask ) {
        Netv4 net = new Netv4();
        net.address = ip;
        net.bitmask = bitmask;
        net.netmask = bitmask <= 0 ? 0 : (MAX << (32 - bitmask)) & MAX;
        net.network = ip & net.netmask;
        long broadcast = net.network | (~net.netmask & MAX);
        // в сетях /31 и /32 широковещательного адреса нет, все адреса - адреса хостов
        net.hostMin = bitmask >= 31 ? net.network : net.network + 1;
        net.hostMax = bitmask >= 31 ? broadcast : broadcast - 1;
        return net;
    }

    /**
     * Первая подсеть с маской bitmask, целиком лежащая в диапазоне ip1-ip2, либо null.
     */
    public static Netv4 subnet( long ip1, long ip2, short bitmask ) {
        long size = 1L << (32 - bitmask);
        long network = (ip1 + size - 1) / size * size;
        if( network + size - 1 > ip2 ) {
            return null;
        }
        return getNet( network, bitmask );
    }
}
