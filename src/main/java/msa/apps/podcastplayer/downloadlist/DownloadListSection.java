/*
 * Holds one titled group of download items, backed by a mutable list that the class hands out
 * directly. Items can be added, removed by position or by equality, searched by title and sorted
 * in place.
 */
package msa.apps.podcastplayer.downloadlist;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class DownloadListSection {
	   private String sectionTitle;
	   private ArrayList<DownloadlistItem> itemList;
	   
	   private static final String TAG = "DownloadListSection";
	   
	   //constructor 
	   public DownloadListSection()
	   {
		  itemList = new ArrayList<DownloadlistItem>();
	   }
	   
	   /**
	    * The copy shares the other section's list object, so changes made through either section
	    * show in both.
	    */
	   public DownloadListSection(final DownloadListSection section){
		   itemList = section.getDownloadlistItemList();
		   sectionTitle = section.getSectionTitle();
	   }

	   /**
	    * Returns the backing list itself, not a copy.
	    */
	   public ArrayList<DownloadlistItem> getDownloadlistItemList(){
		   return itemList;
	   }

	   public void setSectionTitle(String title){
		   sectionTitle = title;
	   }
	  
	   public String getSectionTitle(){
		   return sectionTitle;
	   }
	   
	   public void AddItem(DownloadlistItem item){
		   itemList.add(item);
	   }
	   
	   public void AddItem(ArrayList<DownloadlistItem> items){
		   if(items != null && items.size() > 0)
			   itemList.addAll(items);
	   }
	   
	   public DownloadlistItem getItemAtIndex(int i){
		   return itemList.get(i);
	   }
	   
	   public void ClearSection(){
		   itemList.clear();
	   }
	   
	   
	   /**
	    * Matches titles by case-insensitive substring and returns copies of the matching items in
	    * list order. Returns null, not an empty list, when nothing matches. A null text or null
	    * title is caught, and the method returns the matches found so far, or null if there are
	    * none.
	    */
	   public ArrayList<DownloadlistItem> searchDownloadListTitle(String text){
		   ArrayList<DownloadlistItem> searchedlist = null;
		   try
		   {
			   text = text.toLowerCase();
			   for(int i=0; i < itemList.size(); i++){
				   String title = itemList.get(i).getTitle();
				   
				   if(title.toLowerCase().contains(text))
				   {
					   if(searchedlist == null)
						   searchedlist = new ArrayList<DownloadlistItem>();
					   searchedlist.add(new DownloadlistItem(itemList.get(i)));
				   }
			   }
		   }catch(Exception e)
		   {
			   e.printStackTrace();
		   }
		   return searchedlist;
	   }
	   
	   
	   //print 
	   public void printlist(){
		   Log.i(TAG , "print board section title" + sectionTitle);
		   for(int i1 = 0; i1 < itemList.size(); i1++)
		   {
		       String tit=   itemList.get(i1).getTitle(); 
		       Log.i(TAG, "print board list item" + tit );
		   }
	  }
	   
	   //remove and return item
	   public DownloadlistItem removeItem(int item)
	   {
		   // The get is outside the try, so an out-of-range index throws to the caller.
		   DownloadlistItem returnitem = itemList.get(item);
		   try
		   {
			   itemList.remove(item);
		   }catch(Exception e)
		   {
			   e.printStackTrace();
		   }
		   return returnitem;
	   }
	   
	   public void removeItem(DownloadlistItem item){
		   
		   if(item != null){
			   try
			   {  
				   // Removes the first element equal to item by equals; an absent item changes
				   // nothing.
				   itemList.remove(item);
			   }catch(Exception e)
			   {
				   e.printStackTrace();
			   }
		   }
	   }
	   
	   public int getCount(){
		   return itemList == null ? 0 : itemList.size();
	   }
	   
	   public void sort(){
		   // Sorts in place by the items' natural ordering.
		   Collections.sort(itemList);
	   }
	   
}
