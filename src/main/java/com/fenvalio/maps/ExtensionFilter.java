/*
 * Filename filter that accepts names whose text after the last dot equals the configured
 * extension, ignoring case, or every name when the extension is null or empty.
 */
package com.fenvalio.maps;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 后缀名过滤器。
 */
public final class ExtensionFilter implements FilenameFilter {
	/**
	 *  文件后缀名
	 */
	private String	extension;
	/**
	 * 通过指定后缀名构造一个过滤器对象
	 * @param extension 要过滤的后缀名
	 */
	public ExtensionFilter(String extension) {
		this.extension = extension;
	}

	/**
	 * 测试指定文件名是否需要被包含在文件列表中。
	 * @param dir 包含文件的目录对象
	 * @param fileName 文件名
	 * @return　true表示此文件需要被包含在文件列表中，否则表示不需要被包含在文件列表中。
	 */
	@Override
	public final boolean accept(File dir, String fileName) {
		boolean accept = false;
		if (extension == null || extension.length() == 0) {
			accept = true;
		} else {
			int pointIndex = fileName.lastIndexOf('.');
			// pointIndex > 0 rejects names with no dot and names whose only dot is the first
			// character, such as ".map".
			if (pointIndex > 0
					&& fileName.substring(pointIndex + 1).compareToIgnoreCase(
							extension) == 0) {
				accept = true;
			}
		}
		return accept;
	}
}
