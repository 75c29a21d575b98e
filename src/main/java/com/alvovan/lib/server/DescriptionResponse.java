package com.alvovan.lib.server;

/**
 * The description of a store game, as given for sharing: its link and its author.
 */
public class DescriptionResponse
{
	public Data data;

	public static class Data
	{
		public String link;

		/**
		 * Also kept in GameMetaInfo, with the follow state of the logged-in user.
		 */
		public static class Author
		{
			private String firstName;
			private String lastName;
			private String picture;
			private String userPk;
			private boolean isFollowed;

			public String getFirstName()
			{
				return firstName;
			}

			public void setFirstName(String firstName)
			{
				this.firstName = firstName;
			}

			public String getLastName()
			{
				return lastName;
			}

			public void setLastName(String lastName)
			{
				this.lastName = lastName;
			}

			public String getPicture()
			{
				return picture;
			}

			public void setPicture(String picture)
			{
				this.picture = picture;
			}

			public String getUserPk()
			{
				return userPk;
			}

			public void setUserPk(String userPk)
			{
				this.userPk = userPk;
			}

			public boolean isFollowed()
			{
				return isFollowed;
			}

			public void setIsFollowed(boolean isFollowed)
			{
				this.isFollowed = isFollowed;
			}
		}
	}
}
