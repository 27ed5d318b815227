// Stand-in for the maker's log module: writes the operation log entry through SLF4J instead of
// its log store.
package com.af.v4.system.common.log.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LogResolveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogResolveService.class);

    public void resolveLog(String className, String methodName, String businessType, String title,
                           String operatorType, String operParams, long costTime, Throwable exception) {
        if (exception == null) {
            LOGGER.info("操作日志 [{}] {}.{} {}/{} 参数:{} 耗时:{}ms", title, className, methodName, businessType, operatorType, operParams, costTime);
        } else {
            LOGGER.error("操作日志 [{}] {}.{} {}/{} 参数:{} 耗时:{}ms 异常:{}", title, className, methodName, businessType, operatorType, operParams, costTime, exception.toString());
        }
    }
}
