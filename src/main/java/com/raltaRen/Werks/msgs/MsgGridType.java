package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgGridType extends MsgBase
{
	Integer			type;
	Double			units_on_screen;	// # pixels in screen units
	Double			units_on_map;		// # pixels in corresponding map units (inches, feet, etc.)
	Integer 		floor;				// level number of lowest level
	Integer 		ceiling;			// level number of highest level
	Double      	grid_size;          // size of grids
	Double      	grid_offset_x;      // offset of grid from background
	Double      	grid_offset_y;      // offset of grid from background
	Boolean			show_grid;          // show the grid
	Boolean			show_numbers;       // whether to show heading of hex coords (numbers only)
	Boolean 		use_horizontal_offset;	// whether next row may be horizontally offset
	Boolean 		use_vertical_offset;	// whether next column may be vertically offset
	Color			grid_colour;
	Color			obscure_colour;
	Color			client_obscure_colour;
	Float			grid_stroke;
	Boolean 		grid_snap;			// whether to snap icons to grid corners/centers
	String 			overlayFileName;	// image file to lay over the background image (e.g. for dynamic fog or anything semi-transparent over the background)
	Float 			overlayOpacity;		// percentage (0 .. 1.0) for the overlay image (0 = transparent, 1.0 = opaque)

	@Override
    protected void finalize() throws Throwable
	{
    	grid_colour = null;
    	obscure_colour = null;
    	client_obscure_colour = null;
		
		super.finalize();
	}

	public MsgGridType()
    {
    }

    public MsgGridType(MapDisplay md)
    {
    	MapBackground mb = md.getMap();

        type = mb.getGridType();
        units_on_screen = mb.getScreenUnits();
        units_on_map = mb.getMapUnits();
        floor = mb.getDisplay().getFloor();
        ceiling = mb.getDisplay().getCeiling();
        grid_size = mb.getGridSize();
        grid_offset_x = mb.getGridOffsetX();
        grid_offset_y = mb.getGridOffsetY();
        show_grid = mb.getGridOn();
        show_numbers = mb.showNumbers();
        use_horizontal_offset = mb.horizOffset();
        use_vertical_offset = mb.vertOffset();
        grid_colour = mb.getGridColour();
        obscure_colour = mb.getObscureColour();
        client_obscure_colour = mb.getClientObscureColour();
        grid_stroke = mb.getGridStroke();
        grid_snap = mb.snapOn();
        overlayFileName = mb.getOverlayImageName();
        overlayOpacity = mb.getOverlayOpacity();
    }

    @Override
    public String toString()
    {
        return "GridType: type=" + type +
            " us=" + units_on_screen + " um=" + units_on_map +
            " floor=" + floor + " ceiling=" + ceiling +
            " grid_size=" + grid_size + " grid_offset_x=" + grid_offset_x +
            " grid_offset_y=" + grid_offset_y +
            " show_grid=" + show_grid + " show_numbers=" + show_numbers +
            " use_h_off=" + use_horizontal_offset + " use_v_off=" + use_vertical_offset +
            " grid_color=" + grid_colour + " obscure_color=" + obscure_colour +
            " client_obscure_color=" + client_obscure_colour + " snap=" + grid_snap +
            " grid_stroke=" + grid_stroke;
    }
    
    @Override
    public void process()
    {
        if (isPlayer())
        {
            MapDisplay map = Mapper.getCurrentMap();
            if (map == null || map.getMap() == null)
            	return;

			Mapper.getInstance().setStatusText("Constructing new grid...");
            MapBackground mb = map.getMap();

        	boolean gsc;

        	double oldMU = mb.getMapUnits();
        	mb.setGridType(type);
            mb.setMapUnits(units_on_screen, units_on_map);
		   	map.setFloor(floor);
		   	map.setCeiling(ceiling);
            mb.setGridSize(grid_size);
            mb.setGridOffsetX(grid_offset_x);
            mb.setGridOffsetY(grid_offset_y);
            mb.setShowNumbers(show_numbers);
            mb.setHorizOffset(use_horizontal_offset);
            mb.setVertOffset(use_vertical_offset);
            mb.setGridColour(grid_colour);
            mb.setObscureColour(obscure_colour);
            mb.setClientObscureColour(client_obscure_colour);
            mb.setSnapOn(grid_snap);
            mb.setOverlayOpacity(overlayOpacity);
            mb.setOverlayImageName(overlayFileName);

        	gsc = (mb.getGridStroke() != grid_stroke);
        	if (mb.getGridOn() != show_grid)
        	{
        		// When turning the grid on, set the stroke first;
        		// when turning it off, set the stroke afterwards
        		if (show_grid)
        		{
            		mb.setGridStroke(grid_stroke);
            		mb.setGridOn(show_grid);
        		}
        		else
        		{
            		mb.setGridOn(show_grid);
            		mb.setGridStroke(grid_stroke);
        		}
        	}
        	else
        	{
        		// Grid on/off is unchanged, so just change the stroke value
        		mb.setGridStroke(grid_stroke);
        		
           		// If the stroke did not change, rebuild and repaint the grid now
           		if (gsc == false)
           		{
		            mb.BuildHexMap(true);
		            mb.rebuildDisplay();
    				mb.repaint(map.getMap().getViewRect());
           		}
        	}

        	map.resetIconLocations(oldMU, units_on_map);
        }
    }

    /** Read this object - automatically called during object reading. */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        printClassName();
        
        type = (Integer)ois.readObject();
        units_on_screen = (Double)ois.readObject();
        units_on_map = (Double)ois.readObject();
        floor = (Integer)ois.readObject();
        ceiling = (Integer)ois.readObject();
        grid_size = (Double)ois.readObject();
        grid_offset_x = (Double)ois.readObject();
        grid_offset_y = (Double)ois.readObject();
        show_grid = (Boolean)ois.readObject();
        show_numbers = (Boolean)ois.readObject();
        use_horizontal_offset = (Boolean)ois.readObject();
        use_vertical_offset = (Boolean)ois.readObject();
        grid_colour = (Color)ois.readObject();
        obscure_colour = (Color)ois.readObject();
        client_obscure_colour = (Color)ois.readObject();
        grid_stroke = (Float)ois.readObject();
        grid_snap = (Boolean)ois.readObject();
        overlayFileName = (String)ois.readObject();
        overlayOpacity = (Float)ois.readObject();

        FileUtil.receiveFile(ois, overlayFileName);
    }
    
    /** Write this object - automatically called during object writing. */
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(type);
        oos.writeObject(units_on_screen);
        oos.writeObject(units_on_map);
        oos.writeObject(floor);
        oos.writeObject(ceiling);
        oos.writeObject(grid_size);
        oos.writeObject(grid_offset_x);
        oos.writeObject(grid_offset_y);
        oos.writeObject(show_grid);
        oos.writeObject(show_numbers);
        oos.writeObject(use_horizontal_offset);
        oos.writeObject(use_vertical_offset);
        oos.writeObject(grid_colour);
        oos.writeObject(obscure_colour);
        oos.writeObject(client_obscure_colour);
        oos.writeObject(grid_stroke);
        oos.writeObject(grid_snap);
        oos.writeObject(FileUtil.stripContent(overlayFileName));
        oos.writeObject(overlayOpacity);

        FileUtil.sendFile(overlayFileName, false, oos);
    }
}
