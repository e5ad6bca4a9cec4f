/*
 * Records how far a resumable upload has got, as a block id and a slice id, plus a flag marking
 * the upload as finished. Gson fills its fields by name when the bput request's context is
 * decoded.
 */
package com.pingan.iobs.core.model;

public class Context {

	private int blockId;
	private int sliceId;
	
	/**
	 * Stays false when the two-argument constructor is used or when the decoded JSON omits it.
	 */
	private boolean isUploadOver;

	public Context(int blockId, int sliceId) {
		this.blockId = blockId;
		this.sliceId = sliceId;
	}

	public Context(int blockId, int sliceId, boolean isUploadOver) {
		this.blockId = blockId;
		this.sliceId = sliceId;
		this.isUploadOver = isUploadOver;
	}

	public int getBlockId() {
		return blockId;
	}

	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	public int getSliceId() {
		return sliceId;
	}

	public void setSliceId(int sliceId) {
		this.sliceId = sliceId;
	}

	public boolean isUploadOver() {
		return isUploadOver;
	}

	public void setUploadOver(boolean isUploadOver) {
		this.isUploadOver = isUploadOver;
	}

	
}
