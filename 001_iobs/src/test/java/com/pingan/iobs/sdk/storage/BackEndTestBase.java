/*
 * Integration tests built on this base boot the application on a random port and point the
 * big-file storage root at target/test-nas. Before each test they copy the server address and the
 * sample keys into the static SDK Config, so every SDK call in the test reaches this server.
 * Subclasses then use token to sign upload policies, randomFile to create files in a per-test
 * temporary directory, and body to read a download back as bytes.
 */
package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.core.IobsApplication;
import com.pingan.iobs.sdk.auth.PutPolicy;
import com.pingan.iobs.sdk.auth.Mac;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.model.Response;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the back end on a random port with the sample user and bucket of application.properties,
 * and points the SDK at it.
 */
@SpringBootTest(classes = IobsApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class BackEndTestBase {

	static final String BUCKET = "demo-bucket";
	static final String AK = "demo-access-key";
	static final String SK = "demo-secret-key";

	@TempDir
	Path work;

	@LocalServerPort
	int port;

	@DynamicPropertySource
	static void nas(DynamicPropertyRegistry registry) {
		// Registered before the context starts; BlockUploadTest builds the same relative
		// target/test-nas path to reach block directories, so the two must stay in step.
		registry.add("bigfile.nas.root.path", () -> Paths.get("target", "test-nas").toAbsolutePath().toString());
	}

	@BeforeEach
	void pointSdkAtBackEnd() {
		// The port is only known once the server is up, and Config is static, so this must run
		// before any SDK call in the test.
		Config.HOST = "http://localhost:" + port;
		Config.ACCESS_KEY = AK;
		Config.SECRET_KEY = SK;
	}

	static String token(String scope, long deadlineFromNow, String ak, String sk) throws Exception {
		PutPolicy putPolicy = new PutPolicy();
		putPolicy.scope = scope;
		// Dividing milliseconds by 1000 gives seconds, so the default 3600 places the deadline one
		// hour ahead.
		putPolicy.deadline = System.currentTimeMillis() / 1000 + deadlineFromNow;
		return putPolicy.token(new Mac(ak, sk), true);
	}

	static String token(String scope) throws Exception {
		return token(scope, 3600, AK, SK);
	}

	File randomFile(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the content depend only on size: two 2100-byte files hold
		// identical bytes.
		new Random(size).nextBytes(data);
		return Files.write(work.resolve(name), data).toFile();
	}

	static byte[] body(Response response) throws Exception {
		try (InputStream ins = response.downloadFileStream()) {
			return ins.readAllBytes();
		}
	}
}
