package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.icons.BaseIcon;

import java.awt.geom.Point2D;

	/**
	 * Holds the state of one drag: the icon, its point, an optional worker and an external flag.
	 * After the no-argument constructor every field stays null or false until its setter is
	 * called.
	 */
	public class DragPointProperty
	{
		@Override
		protected void finalize() throws Throwable
		{
			// The references are cleared before the superclass finalizer runs. The worker is set
			// only through setWorker, never by a constructor.
			icon = null;
			point = null;
			worker = null;
			super.finalize();
		}
		
		private BaseIcon icon;
		private Point2D point;
		private ClientWorker worker;
		private boolean external;
		
		public DragPointProperty()
		{
			
		}
		
		public DragPointProperty(BaseIcon icon, Point2D point)
		{
			this.icon = icon;
			this.point = point;
		}

		/**
		 * @return the external
		 */
		public boolean isExternal()
		{
			return external;
		}

		/**
		 * @param external the external to set
		 */
		public void setExternal(boolean external)
		{
			this.external = external;
		}

		/**
		 * @return the icon
		 */
		public BaseIcon getIcon()
		{
			return icon;
		}

		/**
		 * @param icon the icon to set
		 */
		public void setIcon(BaseIcon icon)
		{
			this.icon = icon;
		}

		/**
		 * @return the point
		 */
		public Point2D getPoint()
		{
			return point;
		}

		/**
		 * @param point the point to set
		 */
		public void setPoint(Point2D point)
		{
			this.point = point;
		}

		/**
		 * @return the worker
		 */
		public ClientWorker getWorker()
		{
			return worker;
		}

		/**
		 * @param worker the worker to set
		 */
		public void setWorker(ClientWorker worker)
		{
			this.worker = worker;
		}
	};
