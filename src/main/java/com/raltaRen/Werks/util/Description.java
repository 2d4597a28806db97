/*
 * Holds one description entry: a lookup key, its text and a dm_only flag; Descriptions stores
 * these in its table, and entries with the flag set are left out of getKeys.
 */
package com.raltaRen.Werks.util;

/*
 * Filter entries for description tags.
 */
public class Description
{
  @Override
  protected void finalize() throws Throwable {
    key = null;
    desc = null;
    super.finalize();
  }

  private boolean   dm_only;
  private String    key   = null;
  private String    desc  = null;
  
  public Description(String key, String desc, boolean dm_only)
  {
  	this.key    = key;
  	this.desc   = desc;
  	this.dm_only = dm_only;
  }
  
  /**
   * Returns an empty string instead of null when no text is set, so callers can check its length
   * or append to it without a null check.
   */
  public String getDesc()
  {
  	if (desc != null)
  	  return desc;
  	  
  	return "";
  }
  
  public void setDesc(String value)
  {
    desc = value;
  }
  
  public String getKey()
  {
  	return key;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public boolean isDmOnly()
  {
  	return dm_only;
  }
  
  public void setDmOnly(boolean value)
  {
    dm_only = value;
  }

}
