/*
 * Carries one bput call: the body stream, the upload position decoded by the factory and an
 * offset, with bucket, key and token on inherited fields.
 */
package com.pingan.iobs.core.model.request;

import com.pingan.iobs.core.model.Bucket;
import com.pingan.iobs.core.model.Context;

import java.io.InputStream;

import javax.servlet.ServletInputStream;

public class BputRequestParam extends BaseRequestParam{
	private InputStream ins;
	private Context ctx;
	private int offset;
	
	/**
	 * Accepts a ServletInputStream but stores it as a plain InputStream, so setIns can later swap
	 * in any stream.
	 */
	public BputRequestParam(Bucket bucketInfo, String key, ServletInputStream ins, Context ctx, int offset, String token){
		this.bucketInfo=bucketInfo;
		this.key=key;
		this.ins=ins;
		this.ctx=ctx;
		this.offset=offset;
		this.token=token;
	}

	public InputStream getIns() {
		return ins;
	}
	
	public void setIns(InputStream ins) {
		this.ins = ins;
	}
	public Context getCtx() {
		return ctx;
	}
	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}
	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
		
}
