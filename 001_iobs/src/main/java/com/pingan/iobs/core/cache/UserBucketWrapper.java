/*
 * Looks up configured buckets by name and users by access key with a linear scan over the lists it
 * was handed.
 */
package com.pingan.iobs.core.cache;

import com.pingan.iobs.core.model.Bucket;
import com.pingan.iobs.core.model.User;

import java.util.List;

/**
 * The cached users and buckets; each lookup gives null when nothing matches.
 */
public class UserBucketWrapper {

	private final List<User> users;

	private final List<Bucket> buckets;

	public UserBucketWrapper(List<User> users, List<Bucket> buckets) {
		this.users = users;
		this.buckets = buckets;
	}

	public Bucket findBucketByName(String bucketName) {
		// The first match wins, so a duplicated name or key hides every later entry.
		for (Bucket bucket : buckets) {
			if (bucket.getIobsName().equals(bucketName)) {
				return bucket;
			}
		}
		return null;
	}

	public User findUserByAK(String accessKey) {
		for (User user : users) {
			if (user.getAk().equals(accessKey)) {
				return user;
			}
		}
		return null;
	}
}
