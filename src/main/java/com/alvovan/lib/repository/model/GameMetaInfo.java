package com.alvovan.lib.repository.model;

import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.server.DescriptionResponse;

/**
 * What the store knows of a game. Kept with the game's path across restarts.
 */
public class GameMetaInfo
{
	public String authorId;
	public String filePath;
	public String storePk;
	public String productId;
	public String transactionId;
	public String albumId;
	public boolean editable;
	private DescriptionResponse.Data.Author author;

	public DescriptionResponse.Data.Author getAuthor()
	{
		return author;
	}

	public void setAuthor(DescriptionResponse.Data.Author author)
	{
		this.author = author;
	}

	/**
	 * Adds the game to the repository's downloads again; games that were never downloaded stay away.
	 */
	public void initiateDownload()
	{
		if (filePath != null && Repository.exists())
		{
			Repository.getInstance().addDownload(this);
		}
	}
}
