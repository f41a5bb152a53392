/*
 * Static shortcuts that create NetRequest objects through the request factory of the service
 * registered as net in ServiceRegistry, cast to NetService. A request is created either from a
 * base URL and then given a type code through withType, or from a type code alone.
 */
package com.lorradex.net;

import com.lorradex.annotation.ClassTag;
import com.lorradex.netapi.NetService;
import com.lorradex.request.NetRequest;
import com.lorradex.request.NetResult;
import com.lorradex.service.ServiceRegistry;

/**
 * 请求工厂类，提供统一的请求创建方法
 */
@ClassTag(id = {0, 1, 728, 42})
public class RequestFactory {
    
    /**
     * 获取GET请求对象
     */
    public static NetRequest getGetRequest(String baseUrl) {
        return getClientByName(baseUrl).withType(1);
    }
    
    /**
     * 获取POST请求对象
     */
    public static NetRequest getPostRequest(String baseUrl) {
        return getClientByName(baseUrl).withType(2);
    }

    /**
     * 在GET请求对象基础上生成请求
     *
     * @param baseUrl 基础URL
     * @return 请求对象
     */
    public static NetRequest postRequest(String baseUrl) {
        // Calls prepare on a request made by getGetRequest, so it carries type 1.
        return getGetRequest(baseUrl).prepare();
    }
    
    /**
     * 获取指定类型的请求对象
     */
    private static NetRequest getClientByType(int type) {
        // A registered service that is not a NetService makes this cast throw ClassCastException.
        return ((NetService) ServiceRegistry.get("net")).getRequestFactory().create(type);
    }
    
    /**
     * 获取默认请求对象(POST)
     */
    public static NetRequest getDefaultClient() {
        return getClientByType(2);
    }
    
    /**
     * 获取响应数据
     */
    public static NetResult getResponseData(String action) {
        return getGetRequest(action).fetch();
    }

    public static NetRequest getClientByName(String baseUrl) {
        return ((NetService) ServiceRegistry.get("net")).getRequestFactory().create(baseUrl);
    }
    
    public static NetRequest buildRequest(String baseUrl,String action,String key){
        return getClientByName(baseUrl).withType(3).addParam(action, key);
    }

}
