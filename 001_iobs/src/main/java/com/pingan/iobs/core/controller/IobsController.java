/*
 * Handles the SDK's HTTP calls that store, fetch and delete objects as files under each bucket's
 * folder. A form upload writes the object in one call. A block upload goes mkblk for each block's
 * first slice, then bput for each later slice, then mkfile to merge. These three calls share state
 * only through the key's block folder, which mkblk creates, bput writes into and mkfile merges and
 * removes. FileService does the file work and picks the folder for a bucket and key.
 */
package com.pingan.iobs.core.controller;

import com.google.gson.Gson;
import com.pingan.iobs.core.exception.IobsCoreException;
import com.pingan.iobs.core.model.Context;
import com.pingan.iobs.core.model.PutResult;
import com.pingan.iobs.core.model.request.BaseDownloadRequestParam;
import com.pingan.iobs.core.model.request.BaseRequestParam;
import com.pingan.iobs.core.model.request.BputRequestParam;
import com.pingan.iobs.core.model.request.DownloadRequestParam;
import com.pingan.iobs.core.model.request.MkblkRequestParam;
import com.pingan.iobs.core.model.request.MkfileRequestParam;
import com.pingan.iobs.core.model.request.RequestParamFactory;
import com.pingan.iobs.core.model.request.UploadRequestParam;
import com.pingan.iobs.core.service.FileService;
import com.pingan.iobs.core.util.FileUtils;
import com.pingan.iobs.sdk.auth.Authentication;
import com.pingan.iobs.sdk.auth.UploadToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Serves the SDK's calls. Each builds its param from the bucket cache, checks the token, does the
 * work, and turns any exception into a status and a JSON body through handleException. An object
 * is the file <root>/<iobsName>/<key>.object, beside the folder that holds the key's blocks.
 */
@RestController
public class IobsController {

	/**
	 * Added to the block folder path, so the object file and the block folder never have the same
	 * name.
	 */
	private static final String OBJECT_SUFFIX = ".object";

	/**
	 * "{*path}" captures the rest of the path with its leading '/'. A key may hold '/' itself, so
	 * it is what stands before blockId, or before ctx and offset.
	 */
	private static final Pattern MKBLK_PATH = Pattern.compile("/(.+)/([^/]+)");
	/**
	 * Backtracking leaves the last two segments to ctx and offset: /dir/a.bin/CTX/4096 gives key
	 * dir/a.bin, ctx CTX and offset 4096, while MKBLK_PATH splits /dir/a.bin/3 into dir/a.bin and
	 * 3.
	 */
	private static final Pattern BPUT_PATH = Pattern.compile("/(.+)/([^/]+)/(\\d+)");

	@Autowired
	private RequestParamFactory requestParamFactory;

	@Autowired
	private Authentication authentication;

	@Autowired
	private FileService fileService;

	@PostMapping("/upload/{bucket}/{*key}")
	public String upload(@PathVariable String bucket, @PathVariable("key") String path,
			@RequestParam(required = false) String token, @RequestParam MultipartFile file,
			@RequestParam(required = false) String persistentOps,
			@RequestParam(required = false) String persistentNotifyUrl, HttpServletResponse resp) {
		try {
			String key = keyOf(path);
			// With no key in the path, the key-less param is built and the token is checked
			// against a null key.
			UploadRequestParam param = key == null
					? requestParamFactory.newUploadRequestParam(bucket, file, token, persistentOps, persistentNotifyUrl)
					: requestParamFactory.newUploadRequestParam(bucket, key, file, token, persistentOps, persistentNotifyUrl);
			checkUploadToken(param.getToken(), bucket, key);
			// The object is named only after the token check, by a fresh UUID when the client gave
			// no key.
			String objectKey = key == null ? newKey() : key;
			// A throwaway download param carries the chosen key, so objectFile applies the same
			// path rule that downloads use.
			File object = objectFile(new BaseDownloadRequestParam(param.getBucketInfo(), objectKey, null, null));
			// A key such as dir1/pic.bin puts the object at root/b/dir1/pic.bin.object, whose
			// parent folder may not exist yet.
			FileUtils.createDirs(object.getParent());
			param.getFile().transferTo(object.toPath());
			// The md5 is read back from the stored file, not from the upload.
			return new Gson().toJson(new PutResult(objectKey, fileService.fileMD5(object)));
		} catch (Exception e) {
			return IobsCoreException.handleException(resp, e);
		}
	}

	/**
	 * The token is checked against the scope of its own policy, "bucket" or "bucket:key".
	 */
	@GetMapping("/getUploadKey")
	public String getUploadKey(@RequestParam(required = false) String token, HttpServletResponse resp) {
		try {
			UploadToken uploadToken = UploadToken.toUploadToken(token);
			// Scope b:k splits into bucket b and key k; scope b gives an empty key because
			// substringAfter finds no colon; when no token parses, both parts are empty.
			String scope = uploadToken == null ? "" : uploadToken.getPutPolicy().scope;
			checkUploadToken(token, StringUtils.substringBefore(scope, ":"), StringUtils.substringAfter(scope, ":"));
			return newKey();
		} catch (Exception e) {
			return IobsCoreException.handleException(resp, e);
		}
	}

	@GetMapping("/download/{bucket}/{*key}")
	public void download(@PathVariable String bucket, @PathVariable("key") String path,
			@RequestParam(required = false) Long e, @RequestParam(required = false) String token,
			@RequestParam(required = false) String attname, HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		try {
			DownloadRequestParam param = requestParamFactory.newDownloadRequestParam(bucket, keyOf(path), attname, e, token);
			// Without a token the file is served as public; with one, the signed URL and its
			// expiry are checked first.
			if (param.getToken() != null) {
				checkDownloadToken(param, req);
			}
			// Existence is checked before any header is set, so a missing file answers only the
			// error.
			File object = existingObjectFile(param);
			if (param.getAttName() != null) {
				resp.setHeader("Content-Disposition", "attachment; filename=\"" + param.getAttName() + "\"");
			}
			resp.setContentType("application/octet-stream");
			resp.setContentLengthLong(object.length());
			org.apache.commons.io.FileUtils.copyFile(object, resp.getOutputStream());
		} catch (Exception ex) {
			// handleException has already set the status; the body goes through the writer because
			// this method returns nothing.
			resp.getWriter().write(IobsCoreException.handleException(resp, ex));
		}
	}

	@GetMapping("/delete/{encodedEntryURI}")
	public String delete(@PathVariable String encodedEntryURI, @RequestParam(required = false) Long e,
			@RequestParam(required = false) String token, HttpServletRequest req, HttpServletResponse resp) {
		try {
			// Bucket and key both come from the one path part, through the factory; unlike
			// download, a token is always checked.
			BaseDownloadRequestParam param = requestParamFactory.newBaseDownloadRequestParam(encodedEntryURI, e, token);
			checkDownloadToken(param, req);
			// A file that exists yet cannot be removed is a 500, which handleException answers as
			// 599.
			if (!existingObjectFile(param).delete()) {
				throw new IobsCoreException(500, "delete failed: " + param.getKey());
			}
			return "";
		} catch (Exception ex) {
			return IobsCoreException.handleException(resp, ex);
		}
	}

	/**
	 * The first slice of a block goes to the block file named by its block id, in the key's block
	 * folder; the answer's sliceId is the index of the next slice.
	 */
	@PostMapping("/mkblk/{bucket}/{*path}")
	public String mkblk(@PathVariable String bucket, @PathVariable String path, @RequestParam(required = false) String token,
			HttpServletRequest req, HttpServletResponse resp) {
		try {
			Matcher keyAndBlockId = matchPath(MKBLK_PATH, path);
			String key = keyAndBlockId.group(1);
			MkblkRequestParam param = requestParamFactory.newMkblkRequestParam(bucket, key, req.getInputStream(), keyAndBlockId.group(2), token);
			checkUploadToken(param.getToken(), bucket, key);
			// sliceId starts at 1 because slice 0 is the one this call writes, so 1 is the next
			// slice bput expects.
			Context ctx = new Context(Integer.parseInt(param.getBlockIndex()), 1);
			// Gives back the path of the folder that the block file goes into.
			String blockDir = fileService.initBlock(param);
			fileService.writeFirstSliceToBlock(blockDir + File.separator + ctx.getBlockId(), param.getIns());
			return new Gson().toJson(ctx);
		} catch (Exception e) {
			return IobsCoreException.handleException(resp, e);
		}
	}

	@PostMapping("/bput/{bucket}/{*path}")
	public String bput(@PathVariable String bucket, @PathVariable String path, @RequestParam(required = false) String token,
			HttpServletRequest req, HttpServletResponse resp) {
		try {
			Matcher keyCtxAndOffset = matchPath(BPUT_PATH, path);
			String key = keyCtxAndOffset.group(1);
			BputRequestParam param = requestParamFactory.newBputRequestParam(bucket, key, req.getInputStream(),
					keyCtxAndOffset.group(2), Integer.parseInt(keyCtxAndOffset.group(3)), token);
			checkUploadToken(param.getToken(), bucket, key);
			// The block file is found from the ctx the client echoes back, in the same folder
			// mkblk used.
			String blockPath = fileService.getBlockDirsPath(param) + File.separator + param.getCtx().getBlockId();
			// A block that mkblk never wrote fails here with 410, before any byte is written.
			fileService.judgeBlockIsExisted(blockPath);
			fileService.writeSliceToBlock(blockPath, param.getIns(), param.getOffset());
			// Each bput raises sliceId by one, so a ctx at slice 1 answers slice 2.
			param.getCtx().setSliceId(param.getCtx().getSliceId() + 1);
			return new Gson().toJson(param.getCtx());
		} catch (Exception e) {
			return IobsCoreException.handleException(resp, e);
		}
	}

	/**
	 * Merges the blocks in order once the md5 of their md5s matches, and the merged file becomes
	 * the object.
	 */
	@PostMapping("/mkfile/{bucket}/{*key}")
	public String mkfile(@PathVariable String bucket, @PathVariable("key") String path,
			@RequestParam(required = false) String token, @RequestParam(required = false) Long fileSize,
			@RequestParam(required = false) String fileName, @RequestParam(required = false) String md5,
			HttpServletResponse resp) {
		try {
			String key = keyOf(path);
			MkfileRequestParam param = requestParamFactory.newMkfileRequestParam(bucket, key, fileSize, fileName, md5, token);
			checkUploadToken(param.getToken(), bucket, key);
			String blockDir = fileService.getBlockDirsPath(param);
			// Blocks come back in numeric name order, leaving out any file already named like the
			// merged file.
			List<File> blockList = fileService.sortFileByName(blockDir, param.getFileName());
			// The client's md5 must equal the md5 of the blocks' md5s in that order; a missing md5
			// never equals and is also a 400.
			if (!fileService.bigFileMD5(blockList).equals(param.getMd5())) {
				throw new IobsCoreException(400, "md5 does not match the uploaded blocks");
			}
			File bigFile = fileService.combineWholeFile(blockDir, param.getFileName(), blockList);
			// The merged file replaces any earlier object under the same key.
			Files.move(bigFile.toPath(), objectFile(param).toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The block folder is removed only after the move, so the merged file inside it
			// survives.
			fileService.deleteBlockDir(blockDir);
			// Answers the md5 the client sent, which the check above has just matched.
			return new Gson().toJson(new PutResult(key, param.getMd5()));
		} catch (Exception e) {
			return IobsCoreException.handleException(resp, e);
		}
	}

	private void checkUploadToken(String token, String bucket, String key) throws IobsCoreException {
		if (!authentication.checkUploadToken(token, bucket, key)) {
			throw new IobsCoreException(401, "upload token is invalid");
		}
	}

	/**
	 * The token signs the URL as it was requested, up to "&token=".
	 */
	private void checkDownloadToken(BaseDownloadRequestParam param, HttpServletRequest req) throws Exception {
		// The URL is rebuilt from the request URL plus its raw query string, as the client signed
		// it.
		String url = req.getRequestURL() + "?" + req.getQueryString();
		if (!authentication.checkDownloadToken(param.getToken(), url, param.getE())) {
			throw new IobsCoreException(401, "download token is invalid");
		}
	}

	private File objectFile(BaseRequestParam param) {
		// Key k in bucket b maps to root/b/k.object, which is the block folder path plus the
		// suffix.
		return new File(fileService.getBlockDirsPath(param) + OBJECT_SUFFIX);
	}

	private File existingObjectFile(BaseRequestParam param) throws IobsCoreException {
		File object = objectFile(param);
		if (!object.isFile()) {
			// A 404 raised here reaches the client as 612 through handleException.
			throw new IobsCoreException(404, "no such file: " + param.getKey());
		}
		return object;
	}

	/**
	 * "{*key}" captures the rest of the path, with its leading '/'; an empty rest is no key.
	 */
	private static String keyOf(String path) {
		// The path /a/b.bin gives a/b.bin, while an empty path or a lone slash gives null.
		return StringUtils.defaultIfEmpty(StringUtils.removeStart(path, "/"), null);
	}

	private static Matcher matchPath(Pattern pattern, String path) throws IobsCoreException {
		Matcher matcher = pattern.matcher(path);
		// matches() needs the whole path to fit, so any path that is not a key plus the expected
		// trailing segments is a 400.
		if (!matcher.matches()) {
			throw new IobsCoreException(400, "bad path: " + path);
		}
		return matcher;
	}

	private static String newKey() {
		// A random UUID in text form, 36 characters long.
		return UUID.randomUUID().toString();
	}
}
