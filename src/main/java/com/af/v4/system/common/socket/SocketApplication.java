/*
 * Spring Boot entry point; the component scan covers all of com.af.v4.system.common, not only this
 * socket package.
 */
package com.af.v4.system.common.socket;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.af.v4.system.common")
public class SocketApplication {

    public static void main(String[] args) {
        SpringApplication.run(SocketApplication.class, args);
    }
}
