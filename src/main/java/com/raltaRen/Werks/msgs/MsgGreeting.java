package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.util.Mapper;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// Displays the campaign and/or global greeting, each a message
//  with image, text and sound.

public class MsgGreeting extends MsgBase
{
	String campaignMsg;
	String globalMsg;
	ImgIcon campaignImg;
	ImgIcon globalImg;
	SoundIcon campaignSound;
	SoundIcon globalSound;
	
	@Override
    protected void finalize() throws Throwable
   	{
		campaignMsg = null;
        globalMsg = null;
        campaignImg = null;
        globalImg = null;
        campaignSound = null;
        globalSound = null;
		
		super.finalize();
   	}
    
    public MsgGreeting()
    {
    }

    public MsgGreeting(String cmsg, String gmsg, ImgIcon cimg, ImgIcon gimg,
    		SoundIcon csound, SoundIcon gsound)
    {
        campaignMsg = cmsg;
        globalMsg = gmsg;
        campaignImg = cimg;
        globalImg = gimg;
        campaignSound = csound;
        globalSound = gsound;
    }

    @Override
    public String toString()
    {
        return "Greeting: cmsg=" + campaignMsg + "  gmsg=" + globalMsg;
    }

	/** Suspend the timer (while we pop up the greeting dialog), if there is one. */ 
	@Override
	public boolean suspendTimer()
	{
		return true;
	}

    @Override
    public void process()
    {
		if (isPlayer())
		{
			final ClientTop ct = ClientTop.getInstance();

			// Is there anything in the received message?
			boolean have_c = (campaignMsg != null || campaignImg.getFileName() != null ||
					campaignSound.getFileName() != null);
			boolean have_g = (globalMsg != null || globalImg.getFileName() != null ||
								globalSound.getFileName() != null);

			// If both campaign and global messages have content, then chain the two dialogs:
			// show the global one first and pop up the campaign one once it is hidden.
			if (have_c && have_g)
			{
				ComponentAdapter ca = new ComponentAdapter()
				{
					@Override
			        public void componentHidden(ComponentEvent e)
					{
						KOptionPane.compAdapter = null;
	    				Mapper.getInstance().showGreeting(
	    	    				ct.getFileFromCache(campaignImg.getFileName()),
	    	    				ct.getFileFromCache(campaignSound.getFileName()),
	    	    				"<HTML>" + campaignMsg + "</HTML>");
					}
			    };
			    KOptionPane.compAdapter = ca;
			    
			    Mapper.getInstance().showGreeting(
	    				ct.getFileFromCache(globalImg.getFileName()),
			    		ct.getFileFromCache(globalSound.getFileName()),
	    				"<HTML>" + globalMsg + "</HTML>");
			}
			else if (have_c)
			{
				Mapper.getInstance().showGreeting(
	    				ct.getFileFromCache(campaignImg.getFileName()),
    	    			ct.getFileFromCache(campaignSound.getFileName()),
	    				"<HTML>" + campaignMsg + "</HTML>");
			}
			else if (have_g)
			{
				Mapper.getInstance().showGreeting(
	    				ct.getFileFromCache(globalImg.getFileName()),
	    	    		ct.getFileFromCache(globalSound.getFileName()),
	    				"<HTML>" + globalMsg + "</HTML>");
			}
		}
    }
    
    /** Read this object - automatically called during object reading. */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        printClassName();
        
        campaignMsg = (String)ois.readObject();
        globalMsg = (String)ois.readObject();
        campaignImg = (ImgIcon)ois.readObject();
        globalImg = (ImgIcon)ois.readObject();
        campaignSound = (SoundIcon)ois.readObject();
        globalSound = (SoundIcon)ois.readObject();
    }
    
    /** Write this object - automatically called during object writing. */
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(campaignMsg);
        oos.writeObject(globalMsg);
        oos.writeObject(campaignImg);
        oos.writeObject(globalImg);
        oos.writeObject(campaignSound);
        oos.writeObject(globalSound);
    }
}
