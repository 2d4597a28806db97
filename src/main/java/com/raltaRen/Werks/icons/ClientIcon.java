/*
 * Icon for a connected client that holds an optional ClientWorker plus a fallback avatar name.
 * getAvatar prefers the worker's avatar, and the image loaders and the icon name both build on it.
 * Externalization writes a worker-present flag, then either the worker's fields and master flag or
 * the bare avatar string. readExternal must read them back in exactly that order.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.util.ImageCache;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.ImageIcon;

public class ClientIcon extends BaseIcon
{
	private static final long serialVersionUID = 44750L;
	/**
	 * Null when the icon was built without a worker or after dispose, and getAvatar then falls
	 * back to the avatar field.
	 */
	public ClientWorker client;
	private String avatar;
	private boolean masterClient;
	
	@Override
  protected void finalize() throws Throwable 
  {
	  dispose();
	  super.finalize();
  }

	@Override
  public void dispose()
  {
		client = null;
		avatar = null;
		
		super.dispose();
  }

	public ClientIcon()
	{
	}

	public ClientIcon(String name)
	{
		super(name);
	}

	public ClientIcon(String name, boolean master)
	{
		super(name, master);
	}

	public ClientIcon(ClientWorker worker)
	{
		super(worker.getName());
		client = worker;
	}

  public ClientIcon(ClientIcon other)
  {
    super(other);
    client = other.client;
    avatar = other.avatar;
    masterClient = other.masterClient;
    
    type = T_Client;
  }

  @Override
  public void setType()
  {
  	type = T_Client;
  }

  /**
   * Clearing both cached images makes loadImage and getIconImage rebuild them from the current
   * avatar on their next call.
   */
  public void reloadImage()
  {
  	image = null;
  	icon = null;
  }

  public String getAvatar()
  {
  	if (client != null)
  		return client.getAvatar();
  	else
  		return avatar;
  }

	@Override
  public void loadImage()
	{
  	// The image is loaded from the cache at size 256. A missing avatar or a failed load falls back
  	// to the base setImage.
  	String a = getAvatar();
  	
		if (a != null)
		{
			image = ImageCache.loadImage(a, ImageCache.T_Image, 256);
			
			if (image == null)
				setImage();
		}
		else
			setImage();

		if (image == null)
			setImage();
	}

  public String getIconImageName()
  {
    String a = getAvatar();

    if (a != null)
      return a;
    else
      return "Player.png";
  }

  @Override
	public ImageIcon getIconImage()
  {
    if (icon == null)
    {
    	String a = getAvatar();
    	
    	if (a != null)
      {
	      icon = ImageCache.loadImage(a, ImageCache.T_Icon);
	      if (icon == null)
					setImage();
      }
      else
      	setImage();
    }
    
    return icon;
  }

	public void setMasterClient()
  {
		masterClient = true;
	}

	@Override
  public void readExternal(ObjectInput in) throws IOException 
  {
    // The read order must match writeExternal: base fields, the worker flag, then either four
    // worker strings, the avatar and the master flag, or the single avatar string.
    super.readExternal(in);

    boolean b = in.readBoolean();
    if (b)
    {
   		client = new ClientWorker();

   		try
	    {
	    	client.setID((String)in.readObject());
	    	client.setName((String)in.readObject());
	    	client.setHostName((String)in.readObject());
	    	client.setStatus((String)in.readObject());
	    }
	    catch (ClassNotFoundException ex) 
	    {
	    }

	    try
      {
  	    client.setAvatar((String)in.readObject());
      }
      catch (ClassNotFoundException ex1)
      {
      }
	    
	    masterClient = in.readBoolean();
	    // The master flag is copied onto the rebuilt worker so both agree before its tooltip is
	    // set.
	    client.setMasterClient(masterClient);
	    client.setTipText();
    }
    else
    {
      try 
      {
      	avatar = (String)in.readObject();
      }
      catch (ClassNotFoundException ex2) 
      {
      }
    }

  }

	@Override
  public void writeExternal(ObjectOutput out) throws IOException 
  {
    super.writeExternal(out);

    out.writeBoolean(client != null);
    if (client != null)
    {
    	out.writeObject(client.getID());
    	out.writeObject(client.getName());
    	out.writeObject(client.getHostName());
    	// Status goes out as its toString form, matching the String cast in readExternal.
    	out.writeObject(client.getStatus().toString());
    	out.writeObject(client.getAvatar());
    	out.writeBoolean(masterClient);
    }
    else
    	out.writeObject(avatar);
  }
}
