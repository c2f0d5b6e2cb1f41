/*
 * Pairs a name with a string-keyed map of configuration values of any type.
 */
package com.garbenor.web.data;

import java.util.Map;

public class ServerWebConfig {

    public String name;
    public Map<String,Object> conf;

}
