package com.raltaRen.Werks.util;

import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

public class SpringUtilities
{
  /**
   * Lays the first rows * cols components of parent, which must use a SpringLayout, out in a grid
   * filled row by row. Each column is as wide as its widest component and each row as tall as its
   * tallest one. The grid starts at (initialX, initialY), with xPad between columns and yPad
   * between rows, and parent is sized to hold it plus one pad on the right and bottom.
   */
  public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad)
  {
    SpringLayout layout = (SpringLayout)parent.getLayout();

    Spring x = Spring.constant(initialX);
    for (int c = 0; c < cols; c++)
    {
      Spring width = Spring.constant(0);
      for (int r = 0; r < rows; r++)
        width = Spring.max(width, layout.getConstraints(parent.getComponent(r * cols + c)).getWidth());
      for (int r = 0; r < rows; r++)
      {
        SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
        cons.setX(x);
        cons.setWidth(width);
      }
      x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
    }

    Spring y = Spring.constant(initialY);
    for (int r = 0; r < rows; r++)
    {
      Spring height = Spring.constant(0);
      for (int c = 0; c < cols; c++)
        height = Spring.max(height, layout.getConstraints(parent.getComponent(r * cols + c)).getHeight());
      for (int c = 0; c < cols; c++)
      {
        SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
        cons.setY(y);
        cons.setHeight(height);
      }
      y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
    }

    SpringLayout.Constraints pCons = layout.getConstraints(parent);
    pCons.setConstraint(SpringLayout.EAST, x);
    pCons.setConstraint(SpringLayout.SOUTH, y);
  }
}
