/*
 * A network message that asks the receiving side to flash one map icon with a colour, delay and
 * animation image. The constructor turns the FlashAnimator image type into an integer code, and
 * writeObject and readObject carry the fields in the order id, colour, delay, imageType. On
 * arrival, process looks the icon up by id through Mapper, decodes the code back into an image
 * type and flashes the icon. On the master side it also sends the flash on with SendMsg.flashIcon.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.proc.FlashAnimator;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgFlashIcon extends MsgBase
{
	Long		id;
	Color		colour;
	Integer		delay;
	/**
	 * Integer code for the image type; the constructor's switch and the one in process must stay
	 * in step, for example CriticalHit becomes 3 and 3 becomes CriticalHit again.
	 */
	Integer		imageType;

	@Override
    protected void finalize() throws Throwable
   	{
		colour = null;
		
		super.finalize();
   	}

	public MsgFlashIcon()
	{
	}
	
	public MsgFlashIcon(long id, Color colour, int delay, FlashAnimator.ImageType type)
	{
		this.id = id;
		this.colour = colour;
		this.delay = delay;
		switch (type)
		{
			case Hit:
				imageType = 1;
				break;
			case Miss:
				imageType = 2;
				break;
			case CriticalHit:
				imageType = 3;
				break;
			case Spell:
				imageType = 4;
				break;
			case LevelUp:
				imageType = 5;
				break;
			// Any image type not listed above, such as None, is sent as 0, and process turns 0
			// back into None.
			default:
				imageType = 0;
				break;
		}
	}

	@Override
	public String toString()
	{
		return "FlashIcon: id=" + id;
	}
	
	@Override
	public void process()
	{
		BaseIcon bi = Mapper.findIcon(id);
		// An id with no matching icon makes the message do nothing, so nothing is sent on either.
		if (bi != null)
		{
			FlashAnimator.ImageType type;
			switch (imageType)
			{
				case 1:
					type = FlashAnimator.ImageType.Hit;
					break;
				case 2:
					type = FlashAnimator.ImageType.Miss;
					break;
				case 3:
					type = FlashAnimator.ImageType.CriticalHit;
					break;
				case 4:
					type = FlashAnimator.ImageType.Spell;
					break;
				case 5:
					type = FlashAnimator.ImageType.LevelUp;
					break;
				default:
					type = FlashAnimator.ImageType.None;
					break;
			}

			bi.flashIcon(delay, colour, false, type);
			if (this.isMaster())
				SendMsg.flashIcon(client, bi, colour, delay, type);
		}
	}

	/**
	 * Read this object - automatically called during object reading.
	 * 
	 * @param ois the source to read from
	 * @exception IOException
	 * @exception ClassNotFoundException
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		printClassName();

		// The read order and casts must match writeObject exactly; a field out of order fails with
		// a ClassCastException.
		id = (Long)ois.readObject();
		colour = (Color)ois.readObject();
		delay = (Integer)ois.readObject();
		imageType = (Integer)ois.readObject();
	}

	/**
	 * Write this object - automatically called during object writing.
	 * 
	 * @param oos the destination to write to
	 * @exception IOException for I/O problems
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(id);
		oos.writeObject(colour);
		oos.writeObject(delay);
		oos.writeObject(imageType);
	}
}
