// Stand-in for the maker's core module: the entry to its Logic engine, which runs business logic by name.
package com.af.v4.system.common.core.proxy.logic;

import org.json.JSONObject;

public interface ILogicServiceProxy {

    Object run(String logicName, JSONObject params);
}
