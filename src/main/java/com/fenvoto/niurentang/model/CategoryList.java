/*
 * Holds one page of categories: totalCount as a separate number and the category records in
 * objects. The class has only public fields and no behaviour.
 */
package com.fenvoto.niurentang.model;

import java.util.List;

public class CategoryList {
	public Integer totalCount;
	public List< CategoryInfo> objects;
	
	
	/**
	 * One category record. Its fields are filled and read directly, because the class has no
	 * constructor logic or validation. parentId and depth place it in a tree, and fullIds and
	 * fullName are kept as strings alongside them.
	 */
	public static class CategoryInfo{
		public Integer id;
		public Integer parentId;
		public Integer depth;
		public String name;
		public String fullIds;
		public String fullName;
		public Integer partnerId;
		public Integer createdAt;
		public Integer updatedAt;
		public String owner;
		public Integer status;
		public Integer inheritanceType;
		public Integer userJoinPolicy;
		public Integer defaultPermissionLevel;
		public Integer appearInList;
		public Integer privacy;
		public Integer directSubCategoriesCount;
		public Integer directEntriesCount;
		public Integer entriesCount;
		public Integer partnerSortValue;
		public Boolean moderation;
		public Integer pendingMembersCount ;
		public Integer membersCount ;
		public Integer contributionPolicy ;
		
	}
}
