package com.pingan.iobs.core;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the back end that the SDK calls.
 */
@SpringBootApplication(scanBasePackages = "com.pingan.iobs")
public class IobsApplication {

	public static void main(String[] args) {
		SpringApplication.run(IobsApplication.class, args);
	}
}
