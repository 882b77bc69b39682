package com.selrobex.drasator.util.backup.s3;

import java.net.URI;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The S3 location of a backup, as read from an {@code s3://} URL.
 */
public class S3BackupInfoTest {

	/**
	 * A host with no port in the URL: the client goes to the host at its default port.
	 */
	@Test
	public void hostWithoutPort() {
		final S3BackupInfo aInfo = new S3BackupInfo(URI.create("s3://s3.example.org/backups/db1?region=us-east-1&AWS_ACCESS_KEY_ID=key&AWS_SECRET_ACCESS_KEY=secret"));
		assertEquals("backups", aInfo.getBucket());
		assertEquals("http://s3.example.org/backups/db1", aInfo.getClient().getUrl(aInfo.getBucket(), aInfo.getPath()).toString());
	}
}
