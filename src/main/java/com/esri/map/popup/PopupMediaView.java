/*
 * Shows the media items (images and charts) of a popup for one graphic, one at a time, with a
 * title and caption above and navigation controls around it. setPopupInfo loads the media list,
 * resets the position to the first item and sizes the toolbar and arrows to the counts. setGraphic
 * then renders the current item, formatting titles, captions, URLs and chart values from the
 * graphic's attributes. The arrow and toolbar buttons move currentIndex in a ring and re-render,
 * so setPopupInfo must be called before setGraphic for anything to show.
 */
package com.esri.map.popup;

import com.esri.core.internal.ui.UrlLauncher;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupChartMediaValue;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupMediaInfo;
import com.esri.core.map.popup.PopupMediaValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.CategoryToPieDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.util.TableOrder;

public class PopupMediaView extends JPanel
{
	private static final long serialVersionUID = 1L;
	private JLabel titleLabel;
	private JTextPane descriptionPane;
	private PopupMediaInfo[] mediaInfos;
	private Graphic graphic;
	/**
	 * Position in mediaInfos; the navigation methods keep it between 0 and length - 1 by wrapping,
	 * and setPopupInfo resets it to 0.
	 */
	private int currentIndex = 0;
	private JPanel mediaPanel;
	private PopupInfo popupInfo;
	private JButton imageButton;
	private JButton chartButton;
	private JToolBar toolBar;
	/**
	 * Rebuilt for each PopupInfo from its field infos, and used to fill attribute values into
	 * titles, captions, URLs and chart titles.
	 */
	private FieldTextFormatter textFormatter;
	private JButton previousButton;
	private JButton nextButton;
	private JPanel descriptionPanel;
	private JPanel titlePanel;

	/**
	 * Create the panel.
	 */
	public PopupMediaView()
	{
		setMinimumSize(new Dimension(300, 10));
		setBackground(Color.WHITE);
		setLayout(new BorderLayout(0, 0));

		// Layout: toolbar at the bottom, previous arrow on the left, next arrow on the right,
		// title over caption at the top, and the media itself in the centre.
		toolBar = new JToolBar();
		toolBar.setBorder(new EmptyBorder(0, 10, 0, 10));
		toolBar.setMargin(new Insets(0, 10, 0, 10));
		toolBar.setBackground(Color.WHITE);
		toolBar.setFloatable(false);
		add(toolBar, BorderLayout.SOUTH);

		// The glue takes the spare width, so the image and chart buttons sit at the right end of
		// the toolbar.
		Component component = Box.createHorizontalGlue();
		toolBar.add(component);

		// The button text is replaced with the real image count by updateControls.
		imageButton = new JButton("2");
		imageButton.setPressedIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/Image16Pressed.png")));
		imageButton.setBackground(Color.WHITE);
		imageButton.setHorizontalTextPosition(SwingConstants.LEADING);
		imageButton.setBorderPainted(false);
		imageButton.setContentAreaFilled(false);
		imageButton.setToolTipText("Click to cycle through images");
		imageButton.setIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/Image16.png")));
		// Moves to the next image, skipping charts. The button is shown only when updateControls
		// counted at least one image.
		imageButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				nextMediaInfo(PopupMediaValue.VALUE_TYPE.IMAGE);
				updateMediaDisplay();
			}
		});
		toolBar.add(imageButton);

		// The button text is replaced with the real chart count by updateControls.
		chartButton = new JButton("5");
		chartButton.setPressedIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/Graph16Pressed.png")));
		chartButton.setBackground(Color.WHITE);
		chartButton.setHorizontalTextPosition(SwingConstants.LEADING);
		chartButton.setBorderPainted(false);
		chartButton.setContentAreaFilled(false);
		chartButton.setToolTipText("Click to cycle through charts");
		chartButton.setIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/Graph16.png")));
		chartButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				nextMediaInfo(PopupMediaValue.VALUE_TYPE.CHART);
				updateMediaDisplay();
			}
		});
		toolBar.add(chartButton);

		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		add(panel, BorderLayout.WEST);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		previousButton = new JButton("");
		previousButton.setContentAreaFilled(false);
		previousButton.setBorderPainted(false);
		previousButton.setPressedIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/GenericBlackLeftArrowNoTail16Pressed.png")));
		previousButton.setBackground(Color.WHITE);
		previousButton.setBorder(null);
		previousButton.setPreferredSize(new Dimension(16, 16));
		previousButton.setIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/GenericBlackLeftArrowNoTail16.png")));
		previousButton.setMargin(new Insets(0, 0, 0, 0));
		// Steps back through every item regardless of type, wrapping from the first to the last.
		previousButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				previousMediaInfo();
				updateMediaDisplay();
			}
		});
		panel.add(previousButton);

		JPanel panel_1 = new JPanel();
		panel_1.setBackground(Color.WHITE);
		add(panel_1, BorderLayout.EAST);
		panel_1.setLayout(new BoxLayout(panel_1, BoxLayout.X_AXIS));

		nextButton = new JButton("");
		nextButton.setContentAreaFilled(false);
		nextButton.setPressedIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/GenericBlackRightArrowNoTail16Pressed.png")));
		nextButton.setBackground(Color.WHITE);
		nextButton.setBorder(null);
		nextButton.setBorderPainted(false);
		nextButton.setPreferredSize(new Dimension(16, 16));
		nextButton.setIcon(new ImageIcon(PopupMediaView.class.getResource("/com/esri/map/resources/GenericBlackRightArrowNoTail16.png")));
		nextButton.setMargin(new Insets(0, 0, 0, 0));
		nextButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				nextMediaInfo();
				updateMediaDisplay();
			}
		});
		panel_1.add(nextButton);

		JPanel panel_2 = new JPanel();
		panel_2.setBackground(Color.WHITE);
		add(panel_2, BorderLayout.NORTH);
		panel_2.setLayout(new BorderLayout(0, 0));

		titlePanel = new JPanel();
		panel_2.add(titlePanel, BorderLayout.NORTH);
		titlePanel.setBorder(new CompoundBorder(new EmptyBorder(0, 10, 0, 10), 
				new MatteBorder(0, 0, 1, 0, new Color(192, 192, 192))));
		titlePanel.setBackground(Color.WHITE);
		titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));

		titleLabel = new JLabel("Media Title");
		titleLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
		titlePanel.add(titleLabel);

		descriptionPanel = new JPanel();
		panel_2.add(descriptionPanel);
		descriptionPanel.setLayout(new BoxLayout(descriptionPanel, BoxLayout.Y_AXIS));

		descriptionPane = new JTextPane();
		descriptionPanel.add(descriptionPane);
		descriptionPane.setFont(new Font("Tahoma", Font.ITALIC, 11));
		descriptionPane.setEditable(false);
		descriptionPane.setMargin(new Insets(3, 10, 3, 10));
		descriptionPane.setText("Media Description");

		mediaPanel = new JPanel();
		mediaPanel.setBackground(Color.WHITE);
		add(mediaPanel, BorderLayout.CENTER);
		mediaPanel.setLayout(new BoxLayout(mediaPanel, BoxLayout.X_AXIS));

	}

	public void setPopupInfo(PopupInfo popupInfo)
	{
		// The position is reset so a new list never starts at an index left over from a longer
		// list.
		currentIndex = 0;
		this.popupInfo = popupInfo;
		mediaInfos = popupInfo.getMediaInfos();
		this.textFormatter = new FieldTextFormatter(popupInfo.getFieldInfos());
		// With no media the whole view is hidden; the controls are only configured when there is
		// something to show. The current item is not drawn here; setGraphic does that.
		if(mediaInfos != null && mediaInfos.length > 0)
		{
			updateControls();
			setVisible(true);
		}
		else
			setVisible(false);

		invalidate();
	}

	public void setGraphic(Graphic graphic)
	{
		this.graphic = graphic;
		updateMediaDisplay();
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getMaximumSize()
	 */
	@Override
	public Dimension getMaximumSize()
	{
		// The height stays at the preferred height while the width is unbounded, so a BoxLayout
		// parent stretches this view horizontally but not vertically.
		Dimension size = getPreferredSize();
		size.width = Short.MAX_VALUE;
		return size;

	}
	
	protected void nextMediaInfo()
	{
		// Wraps past the end: with 3 items, index 2 becomes 3 and then 0.
		currentIndex ++;
		if(currentIndex == mediaInfos.length)
			currentIndex = 0;
	}

	protected void previousMediaInfo()
	{
		// Wraps before the start: with 3 items, index 0 becomes -1 and then 2.
		currentIndex --;
		if(currentIndex == -1)
			currentIndex = mediaInfos.length - 1;
	}

	/**
	 * Advances at least once, then keeps stepping until the current item's value has the requested
	 * type. With items [IMAGE, CHART, IMAGE] at index 0 and type IMAGE, the index goes 1 (chart,
	 * skipped) and then 2.
	 */
	protected void  nextMediaInfo(PopupMediaValue.VALUE_TYPE type)
	{
		nextMediaInfo();
		PopupMediaInfo mediaInfo = currentMediaInfo();
		while(mediaInfo  != null && mediaInfo.getValue().getType() != type)
		{
			nextMediaInfo();
			mediaInfo  = currentMediaInfo();
		}
	}

	/**
	 * Mirror of the typed next search: steps backwards at least once until an item of the
	 * requested type is current.
	 */
	protected void  previousMediaInfo(PopupMediaValue.VALUE_TYPE type)
	{
		previousMediaInfo();
		PopupMediaInfo mediaInfo = currentMediaInfo();
		while(mediaInfo != null && mediaInfo.getValue().getType() != type)
		{
			previousMediaInfo();
			mediaInfo = currentMediaInfo();
		}
	}

	protected PopupMediaInfo currentMediaInfo()
	{
		PopupMediaInfo mediaInfo = null;
		// Returns null when there is no media list, it is empty, or the index is out of range, so
		// callers can treat null as nothing to show.
		if(mediaInfos  != null && mediaInfos.length > 0 && currentIndex > -1 && currentIndex < mediaInfos.length)
		{
			mediaInfo = mediaInfos[currentIndex]; 
		}
		return mediaInfo;
	}

	private void updateControls()
	{
		// Counts images and charts to set the toolbar button labels and visibility; values of
		// other types are ignored.
		int images = 0;
		int charts = 0;
		for (PopupMediaInfo info : mediaInfos)
		{
			PopupMediaValue value = info.getValue();
			switch (value.getType())
			{
			case IMAGE:
				images ++;
				break;
			case CHART:
				charts ++;
				break;
			} 
		}
		boolean showCharts = charts > 0;
		chartButton.setVisible(showCharts);
		boolean showImages = images > 0;
		imageButton.setVisible(showImages);
		chartButton.setText(Integer.toString(charts));
		imageButton.setText(Integer.toString(images));
		// The toolbar appears only when there is more than one item and at least one image or
		// chart to cycle through.
		toolBar.setVisible((showCharts || showImages) && mediaInfos.length > 1);

		boolean showMediaButtons = mediaInfos.length > 1;
		previousButton.setVisible(showMediaButtons);
		nextButton.setVisible(showMediaButtons);
		if(!showMediaButtons)
		{
			// With a single item the arrows are hidden, so side padding takes their place.
			mediaPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		}
	}

	private void updateMediaDisplay()
	{
		PopupMediaInfo mediaInfo = currentMediaInfo();
		// The previous item's components are removed first so each call shows exactly one item.
		mediaPanel.removeAll();
		if(mediaInfo != null)
		{
			// The title is formatted against the graphic's attributes; an empty or null result
			// hides the whole title panel rather than showing an empty line.
			String title = textFormatter.format(graphic, mediaInfo.getTitle());
			if(title != null && title.length() > 0)
			{
				titlePanel.setVisible(true);
				titleLabel.setText(title);
			}
			else
			{
				titlePanel.setVisible(false);
			}

			String caption = textFormatter.format(graphic, mediaInfo.getCaption());
			if(caption != null && caption.length() > 0)
			{
				descriptionPanel.setVisible(true);
				descriptionPane.setText(caption);
			}
			else
				descriptionPanel.setVisible(false);

			// The value decides image versus chart, while the chart style comes from the media
			// info's own type.
			PopupMediaValue value = mediaInfo.getValue();
			if(value != null)
			{
				switch (value.getType())
				{
				case IMAGE:
					addImage((PopupImageMediaValue) value);
					break;
				case CHART:
					addChart(mediaInfo, (PopupChartMediaValue) value, mediaInfo.getType());
					break;
				}
			}
		}
		// The panel is laid out and painted again, so the new media shows while the view is
		// displayed.
		mediaPanel.revalidate();
		mediaPanel.repaint();
	}

	private void addImage(PopupImageMediaValue value)
	{
		String source = "";
		String link = "";
		try
		{
			source = textFormatter.format(graphic, value.getSourceURL());
			link = textFormatter.format(graphic, value.getLinkURL());
	
			if(source != null && source.length() > 0)
			{
				// The image is fetched synchronously from the formatted URL, so a slow server
				// holds up this call.
				BufferedImage originalImage = ImageIO.read(new URL(source));
				// No reader for the format gives null, which is reported as a failed read.
				if (originalImage == null)
					throw new IOException("No image reader for " + source);
				// Scales to a fixed width of 200 keeping the aspect ratio: a 400 by 300 image
				// gives 200 / 1.333 = 150, and a 300 by 400 image gives ceil(266.67) = 267.
				int width = 200;
				int height = (int) Math.ceil(width/((double) originalImage.getWidth()/(double) originalImage.getHeight()));
				// The scaled copy reuses the source image type, so the pixel format of the
				// original is kept (ARGB for custom or palette types).
				BufferedImage scaledImage = new BufferedImage(width, height,
						originalImage.getType() == BufferedImage.TYPE_CUSTOM
								|| originalImage.getColorModel() instanceof IndexColorModel
								? BufferedImage.TYPE_INT_ARGB : originalImage.getType());
				Graphics2D g = scaledImage.createGraphics();
				g.drawImage(originalImage, 0, 0, width, height, null );
				final JLabel label = new JLabel(new ImageIcon(scaledImage));
	
				// Only a non-empty formatted link makes the image clickable; a click opens the
				// link through UrlLauncher.
				if(link != null && link.length() > 0)
				{
					final URL linkUrl = new URL(link);
					MouseAdapter adapter = new MouseAdapter()
					{
						public void mouseClicked(MouseEvent e)
						{
							UrlLauncher.open(linkUrl.toExternalForm());
						}
					};
					label.addMouseListener(adapter);
				}
	
				// Glue on both sides centres the image horizontally in the media panel.
				mediaPanel.add(Box.createHorizontalGlue());
				mediaPanel.add(label);
				mediaPanel.add(Box.createHorizontalGlue());
			}
		}
		catch (MalformedURLException e)
		{
			System.out.println(source);
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void addChart(PopupMediaInfo info, PopupChartMediaValue value, PopupMediaInfo.MEDIA_TYPE type)
	{
		JFreeChart chart = null;
		
        // The dataset holds one row with a column per field, which every chart style below reads.
        CategoryDataset dataset = createDataset(value);

        String title  = textFormatter.format(graphic, info.getTitle());
        
        // Media types other than the four chart styles leave chart null, and nothing is added.
        switch(type)
        {
        case BARCHART:
            chart = ChartFactory.createBarChart3D(
            		title,                              
                    null,
                    null,
                    dataset,
                    PlotOrientation.HORIZONTAL,
                    false, // include legend
                    true,  // tooltips
                    false); // urls
            break;
        case COLUMNCHART:
            chart = ChartFactory.createBarChart3D(
            		title,                              
                    null,
                    null,
                    dataset,
                    PlotOrientation.VERTICAL,
                    false, // include legend
                    true,  // tooltips
                    false); // urls
            break;
        case LINECHART:
            chart = ChartFactory.createLineChart3D(
            		title,                              
                    null,
                    null,
                    dataset,
                    PlotOrientation.VERTICAL,
                    false, // include legend
                    true,  // tooltips
                    false); // urls
            break;
        case PIECHART:
            // The pie takes row 0, the single row that createDataset builds, so each field becomes
            // one slice.
            PieDataset pieDataset = new CategoryToPieDataset(dataset, TableOrder.BY_ROW, 0);
            chart = ChartFactory.createPieChart3D(
            		title,                              
            		pieDataset,
                    false, // include legend
                    true,  // tooltips
                    false); // urls
            break;
        }
        if(chart != null)
        {
        	// Preferred size 200 by 200; when the panel is outside the 200 to 1000 pixel range,
        	// the chart is drawn at the nearest bound and scaled.
        	ChartPanel chartPanel = new ChartPanel(
        			chart, 
        			200, 200, 200, 200, 1000, 1000, true, false, true, false, false, true, true); 
        	// The mouse wheel zooms the chart.
        	chartPanel.setMouseWheelEnabled(true);
        	mediaPanel.add(chartPanel);
        }
	}

	private CategoryDataset createDataset(PopupChartMediaValue value)
	{
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // All values go into this one row key, and each column is keyed by the field's label.
        String category1 = "seriesOne";
        final String[] fields = value.getFields();
			for (String field : fields)
			{
				// Fields are added in the order the chart value lists them. A field whose
				// attribute is null is skipped, so it gets no column.
				PopupFieldInfo fieldInfo = popupInfo.getFieldInfo(field);
				Object attr = graphic.getAttributeValue(field);
				// The attribute's string form is parsed as a double; a non-numeric value throws
				// NumberFormatException. For example, attribute values 1200 and "35.5" give two
				// columns with 1200.0 and 35.5.
				if(attr != null)
					dataset.addValue(Double.parseDouble(attr.toString()), category1, fieldInfo.getLabel());
			}

		return dataset;
	}
}
