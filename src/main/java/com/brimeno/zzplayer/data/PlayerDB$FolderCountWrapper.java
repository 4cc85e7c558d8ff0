package com.brimeno.zzplayer.data;

/**
 * Mutable per-folder tally for getFolders. count is incremented in place.
 */
class PlayerDB$FolderCountWrapper {
	public String folderName;
	public int count;

	public PlayerDB$FolderCountWrapper(String folderName, int count) {
		this.folderName = folderName;
		this.count = count;
	}
}
