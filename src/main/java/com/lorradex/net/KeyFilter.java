package com.lorradex.net;

/**
 * 结果筛选器
 */
public interface KeyFilter {

    /**
     * 接受
     * @param path 路径
     * @return 是否接受
     */
    public boolean accept(String path);

}
