/*
 * Collects the users and buckets that Spring binds from the iobs settings and, once binding is
 * done, wraps them in one lookup object that the rest of the back end reads.
 */
package com.pingan.iobs.core.cache;

import com.pingan.iobs.core.model.Bucket;
import com.pingan.iobs.core.model.User;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Fills the cache at start from the settings' iobs.users (ak, sk) and iobs.buckets (iobs-name).
 */
@Component
@ConfigurationProperties(prefix = "iobs")
public class UserBucketCacheManager {

	/**
	 * Stays empty when the settings list no users, so every access-key lookup then finds nothing.
	 */
	private List<User> users = new ArrayList<User>();

	private List<Bucket> buckets = new ArrayList<Bucket>();

	private UserBucketWrapper userBucketWrapper;

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public void setBuckets(List<Bucket> buckets) {
		this.buckets = buckets;
	}

	/**
	 * Runs after the setters, so the wrapper holds the bound lists; before it runs, the getter
	 * gives null.
	 */
	@PostConstruct
	public void init() {
		userBucketWrapper = new UserBucketWrapper(users, buckets);
	}

	public UserBucketWrapper getUserBucketWrapper() {
		return userBucketWrapper;
	}
}
