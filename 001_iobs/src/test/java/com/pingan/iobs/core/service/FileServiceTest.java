/*
 * Exercises FileService against a temporary root: block ordering and merging, the md5 of block
 * md5s, refusal of paths that climb out of their folder, and the 410 raised for missing blocks.
 */
package com.pingan.iobs.core.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pingan.iobs.core.exception.IobsCoreException;
import com.pingan.iobs.core.model.Bucket;
import com.pingan.iobs.core.model.request.BaseDownloadRequestParam;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class FileServiceTest {

	@TempDir
	Path root;

	private final FileService fileService = new FileService();

	private File blockDir;

	@BeforeEach
	void setUp() throws Exception {
		// FileService reads its root from the nasAddr field, so the test points that field at the
		// temporary folder by reflection.
		ReflectionTestUtils.setField(fileService, "nasAddr", root.toString());
		blockDir = Files.createDirectories(root.resolve("b").resolve("k")).toFile();
		// Names 10, 2 and 1 are written out of order so sorting must compare them as numbers; each
		// file holds "block" plus its name.
		for (String block : new String[] {"10", "2", "1"}) {
			Files.write(new File(blockDir, block).toPath(), ("block" + block).getBytes(StandardCharsets.UTF_8));
		}
		// big.bin shares the folder under the merged file's name and must be left out of the block
		// list.
		Files.write(new File(blockDir, "big.bin").toPath(), new byte[] {1});
	}

	@Test
	void blocksSortInNumericOrderAndMergeInThatOrder() throws Exception {
		List<File> blocks = fileService.sortFileByName(blockDir.getPath(), "big.bin");
		List<String> names = new ArrayList<String>();
		for (File block : blocks) {
			names.add(block.getName());
		}
		// String order would give 1, 10, 2, while numeric order gives 1, 2, 10.
		assertEquals(List.of("1", "2", "10"), names);

		File merged = fileService.combineWholeFile(blockDir.getPath(), "big.bin", blocks);
		// Merging follows list order, so the bytes are block1, then block2, then block10.
		assertArrayEquals("block1block2block10".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(merged.toPath()));
	}

	@Test
	void bigFileMD5IsTheMd5OfTheBlocksMd5s() throws Exception {
		List<File> blocks = fileService.sortFileByName(blockDir.getPath(), "big.bin");
		String md5s = fileService.MD5("block1".getBytes()) + fileService.MD5("block2".getBytes())
				+ fileService.MD5("block10".getBytes());
		// The digest joins the three hex md5 strings in block order and hashes that text; the abc
		// check pins MD5 to lowercase hex.
		assertEquals(fileService.MD5(md5s.getBytes()), fileService.bigFileMD5(blocks));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", fileService.MD5("abc".getBytes()));
	}

	@Test
	void pathsThatLeaveTheirFolderAreRefused() {
		Bucket bucket = new Bucket();
		bucket.setIobsName("b");
		// Bucket b and key k resolve to root/b/k, the folder built in setUp.
		assertEquals(blockDir.getPath(), fileService.getBlockDirsPath(new BaseDownloadRequestParam(bucket, "k", null, null)));
		// A key of ../b2 would land beside the bucket folder and .. on the root, so both are
		// refused, as is a merged-file name of ../x.
		assertThrows(IllegalArgumentException.class,
				() -> fileService.getBlockDirsPath(new BaseDownloadRequestParam(bucket, "../b2", null, null)));
		assertThrows(IllegalArgumentException.class,
				() -> fileService.getBlockDirsPath(new BaseDownloadRequestParam(bucket, "..", null, null)));
		assertThrows(IllegalArgumentException.class,
				() -> fileService.combineWholeFile(blockDir.getPath(), "../x", new ArrayList<File>()));
	}

	@Test
	void aMissingBlockOrBlockFolderIs410() {
		// A missing block file and a missing block folder both raise 410.
		assertEquals(410, assertThrows(IobsCoreException.class,
				() -> fileService.judgeBlockIsExisted(new File(blockDir, "3").getPath())).getStatusCode());
		assertEquals(410, assertThrows(IobsCoreException.class,
				() -> fileService.sortFileByName(root.resolve("b").resolve("none").toString(), "big.bin")).getStatusCode());
	}
}
