package cn.cylatra.floatweb.utils;

public class Tools {

    /**
     * 是否为 http、https 或 file 地址
     */
    public static boolean isUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file://");
    }
}
