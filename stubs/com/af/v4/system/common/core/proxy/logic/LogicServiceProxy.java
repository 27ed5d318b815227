// Stand-in for the maker's Logic engine, which is not rebuilt here: it only logs the call and
// answers with the "value" it was given, so a TCP client gets its own message back.
package com.af.v4.system.common.core.proxy.logic;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogicServiceProxy implements ILogicServiceProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogicServiceProxy.class);

    @Override
    public Object run(String logicName, JSONObject params) {
        LOGGER.info("Logic[{}] params: {}", logicName, params);
        return params.opt("value");
    }
}
