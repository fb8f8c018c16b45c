package com.jalvilin.digikamdbvalidator.util;

/**
 * An AlbumRoots row with the filesystem path it resolves to.
 */
public class AlbumRoot {

	private int		id;
	private String	label;
	/**
	 * Holds either a real filesystem path or a marker for an unreachable root, so check which
	 * before using it as a path.
	 */
	private String	path;

	/**
	 * @param id AlbumRoots id
	 * @param label AlbumRoots label
	 * @param path resolved path, or a marker when the root cannot be reached
	 */
	public AlbumRoot(int id, String label, String path) {
		this.id = id;
		this.label = label;
		this.path = path;
	}

	/**
	 * @return the resolved path of this root
	 */
	public String getPath() {
		return path;
	}
}
