/*
 * A scrolling table control that serves as its own table, data source and delegate, turning the
 * pages of a DocumentExtendedDataSource into a flat list of section, article and separator rows
 * and tracking one selected row. When the data source changes, refresh scans the section and title
 * of each page to fill the rows array and then reloads the table. The table then asks this class
 * for row counts, heights and cells, and calls back before display so it can hide borders and
 * apply the selection colours. Each cell is built once per reuse identifier, with border views
 * tagged 1 to 4 and a title label tagged 5 that later lookups depend on. A
 * TableOfContentsDelegate, if set, can supply heights, add controls to new cells and adjust cells
 * before rendering, and choosing a row sends control event 2 through the EventManager.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class TableOfContentsControl extends com.altero.pugpig.ui.TableView implements TableView.DataSource, TableView.Delegate, Control {
	protected int articleBorderColor;
	protected EdgeInsets articleBorderDimensions;
	protected EdgeInsets articleEdgeInsets;
	protected Label articleTitleLabel;
	protected DocumentExtendedDataSource dataSource;
	protected TableOfContentsDelegate delegate;
	protected EdgeInsets edgeInsets;
	protected boolean hidesFirstArticleBorderInSection;
	protected boolean hidesLastArticleBorderInSection;
	protected boolean hidesUnsectionedItems;
	/**
	 * Count of filled entries in rows. The array is sized at three entries per page, so entries at
	 * or past nrows are unused and must not be read.
	 */
	protected int nrows;
	protected TableOfContentsRowItem[] rows;
	protected int sectionBorderColor;
	protected EdgeInsets sectionBorderDimensions;
	protected EdgeInsets sectionEdgeInsets;
	protected float sectionSeparatorSize;
	protected Label sectionTitleLabel;
	protected int selectedBackgroundColor;
	/**
	 * Page and type are copied from rows[selectedRowNumber] so display code can match the
	 * selection without the row index. An index of -1 means no selection.
	 */
	protected TableOfContentsItemType selectedItemType;
	protected int selectedPageNumber;
	protected int selectedRowNumber;
	protected int selectedShadowColor;
	protected int selectedTextColor;
	protected boolean showSelection;
	protected boolean showsArticleItems;
	protected boolean showsSectionItems;
	protected TableView table;
	/**
	 * Dispatches control events, with this control as the sender unless a caller passes another
	 * object.
	 */
	private EventManager em = new EventManager(this);

	@Override
	public void addActionForControlEvents(Object target, String action, int controlEvents) { em.addActionForControlEvents(target, action, controlEvents); }
	@Override
	public void removeActionForControlEvents(Object target, String action, int controlEvents)  { em.removeActionForControlEvents(target, action, controlEvents); }
	@Override
	public void sendActionsForControlEvents(int controlEvents) { em.sendActionsForControlEvents(controlEvents, this); }
	public void sendActionsForControlEvent(int event, Object object) { em.sendActionsForControlEvents(event, object); }

	public TableOfContentsControl(Context context) {
		super(context);
		initControl();
	}

	public TableOfContentsControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}

	public TableOfContentsControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}

	/**
	 * Adds a plain coloured view at r and tags it so that tableViewWillDisplayCell can find the
	 * border later and show or hide it.
	 */
	private void addBorderToCell(ViewGroup view, Rect r, int tag, int color, int alignment) {
		View borderView = new View(getContext());
		ViewUtils.addSubview(view, borderView, r, alignment);
		borderView.setTag(tag);
		borderView.setBackgroundColor(color);
	}

	/**
	 * Scans backwards, so it returns the last row for the page. Because a page's Separator and
	 * Section rows come before its Article row, rows [Separator p2, Section p2, Article p2] with
	 * page 2 give 2. Returns -1 when no row matches or nrows is 0.
	 */
	private int indexOfPageNumber(int pageNumber) {
		for (int i = nrows - 1; i >= 0; i--) {
			if (rows[i].page == pageNumber) {
				return i;
			}
		}

		return -1;
	}

	private void initControl() {
		// The control is its own table, and every later step goes through the table field, so this
		// assignment must come first.
		setTable(this);
		table.setHorizontalScrollBarEnabled(false);
		table.setVerticalScrollBarEnabled(false);
		table.setDataSource(this);
		table.setDelegate(this);
		edgeInsets = new EdgeInsets(0, 0, 0, 0);

		setArticleTitleLabel(new Label(this.getContext()));
		setSectionTitleLabel(new Label(this.getContext()));
		setArticleEdgeInsets(new EdgeInsets(10, 20, 10, 20));
		setSectionEdgeInsets(new EdgeInsets(10, 20, 10, 20));
		setArticleBorderDimensions(new EdgeInsets(0, 0, 1, 0));
		setSectionBorderDimensions(new EdgeInsets(0, 0, 0, 0));
		setArticleBorderColor(Color.rgb(172, 172, 172));
		setSectionBorderColor(Color.rgb(172, 172, 172));
		setHidesLastArticleBorderInSection(true);

		// Both title fonts scale with the screen density, so 18 becomes 36 at a density of 2.
		articleTitleLabel.setFont(new Font(Typeface.DEFAULT_BOLD, 18.0f * ViewUtils.screenDensity()));
		articleTitleLabel.setTextColor(Color.BLACK);
		articleTitleLabel.setMaxLines(1);
		articleTitleLabel.setEllipsize(TextUtils.TruncateAt.END);

		sectionTitleLabel.setFont(new Font(Typeface.DEFAULT_BOLD, 18.0f * ViewUtils.screenDensity()));
		sectionTitleLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		sectionTitleLabel.setTextColor(Color.WHITE);
		sectionTitleLabel.setBackgroundColor(Color.DKGRAY);
		sectionTitleLabel.setMaxLines(1);
		sectionTitleLabel.setEllipsize(TextUtils.TruncateAt.END);

		setShowsArticleItems(true);
		setShowsSectionItems(true);
		setHidesUnsectionedItems(true);
		// The -1 path never reads rows, which is still null at this point.
		setSelectedRowNumber(-1);
	}

	private int nrows() {
		return nrows;
	}

	/**
	 * Rebuilds rows and nrows from the data source. It runs only from setDataSource, so changes to
	 * the show, hide or selection-colour settings take effect only on the next data source change.
	 */
	private void refresh() {
		nrows = 0;
		if (rows != null) {
			rows = null;
		}

		if (dataSource != null) {
			int numberOfPages = dataSource.numberOfPages();
			// each page can produce at most a separator, a section and an article row
			rows = (TableOfContentsRowItem[]) ArrayUtils.newInstance(TableOfContentsRowItem.class, numberOfPages * 3);

			// Stops at the first page with a non-empty section. If no page has one, every page is
			// treated as having the section "", no Section rows are made, and
			// hidesUnsectionedItems has no effect.
			boolean hasSections = false;
			for (int i = 0; !hasSections && i < numberOfPages; i++) {
				String section = dataSource.sectionForPageNumber(i);
				if (section != null && !section.equals("")) {
					hasSections = true;
				}
			}

			// Starting from "" makes the first non-empty section always produce a header row.
			String currentSection = "";
			for (int i = 0; i < numberOfPages; i++) {
				String title = dataSource.titleForPageNumber(i);
				if (title == null) {
					title = "";
				}

				String section = "";
				if (hasSections) {
					section = dataSource.sectionForPageNumber(i);
					if (section == null) {
						section = "";
					}

					// A skipped page leaves currentSection unchanged, so if the same section
					// resumes after skipped pages, no second header is added.
					if (hidesUnsectionedItems && section.equals("")) {
						continue;
					}
				}

				// The comparison ignores case, so "News" followed by "NEWS" stays in one section.
				// A switch from a named section to "" updates currentSection but adds no row.
				if (section.compareToIgnoreCase(currentSection) != 0) {
					currentSection = section;

					if (showsSectionItems && !section.equals("")) {
						// The check uses the page index, not the row count. If page 0 is hidden
						// and page 1 starts section "A", the rows are Separator p1 and then
						// Section p1.
						if (i > 0) {
							rows[nrows].page = i;
							rows[nrows++].type = TableOfContentsItemType.Separator;
						}

						rows[nrows].page = i;
						rows[nrows++].type = TableOfContentsItemType.Section;

						// A page whose title matches its section name, ignoring case, is shown
						// only by its Section row. For example, the title "Sports" in section
						// "sports" gives no Article row.
						if (section.compareToIgnoreCase(title) == 0) {
							continue;
						}
					}
				}

				if (showsArticleItems && !title.equals("")) {
					rows[nrows].page = i;
					rows[nrows++].type = TableOfContentsItemType.Article;
				}
			}

			// A colour value of 0 counts as unset, so selection highlighting is on only when at
			// least one of the three selection colours is non-zero at the time of the refresh.
			setShowSelection((selectedTextColor != 0 || selectedShadowColor != 0 || selectedBackgroundColor != 0) ? true : false);
		}

		// Runs even without a data source, in which case nrows is 0 and the table is empty.
		table.reloadData();
	}

	/**
	 * Ignores -1, so clearing a selection or selecting the first row reloads only real rows.
	 */
	private void reloadRowNumber(int rowNumber) {
		if (rowNumber != -1) {
			table.reloadRowsAtIndexPaths(new ArrayList<Integer>(Arrays.asList(rowNumber)));
		}
	}

	private void reportControlsAddedForIndex(int index, ViewGroup view) {
		if (delegate != null) {
			delegate.contentsDidAddControlsForItemType(this, rows[index].type, view);
		}
	}

	/**
	 * Without a delegate this returns 0, which the height calculation treats as a request to
	 * measure the text.
	 */
	private float reportHeightForIndex(int index, float width) {
		return (delegate != null) ? delegate.contentsHeightForItemType(this, rows[index].type, rows[index].page, width) : 0.0f;
	}

	private void reportRenderForIndex(int index, ViewGroup view) {
		if (delegate != null) {
			delegate.contentsWillRenderItemType(this, rows[index].type, rows[index].page, view);
		}
	}

	private TableOfContentsRowItem[] rows() {
		return rows;
	}

	private int selectedRowNumber() {
		return selectedRowNumber;
	}

	/**
	 * Adds all four border views at the cell's current size, including borders of zero thickness.
	 * For a width of 300 and a right thickness of 2, the right strip starts at x 298 and is 2
	 * wide.
	 */
	private void setCell(ViewGroup view, EdgeInsets borderDimensions, int borderColor) {
		float width = view.getWidth();
		float height = view.getHeight();

		float top = borderDimensions.top;
		float right = borderDimensions.right;
		float bottom = borderDimensions.bottom;
		float left = borderDimensions.left;

		// tags 1-4: top, right, bottom and left borders
		addBorderToCell(view, new Rect(0, 0, width, top), 1, borderColor, 34);
		addBorderToCell(view, new Rect(width - right, 0, right, height), 2, borderColor, 17);
		addBorderToCell(view, new Rect(0, height - bottom, width, bottom), 3, borderColor, 10);
		addBorderToCell(view, new Rect(0, 0, left, height), 4, borderColor, 20);
	}

	/**
	 * Copies the template label's style onto a new label that fills the cell. The style is copied
	 * only when the cell is created, so later changes to the template reach only new cells, apart
	 * from the colour resets in tableViewWillDisplayCell.
	 */
	private void setCell(ViewGroup view, Label titleLabel, EdgeInsets padding) {
		float width = view.getWidth();
		float height = view.getHeight();
		Rect rect = new Rect(0, 0, width, height);
		Label textView = new Label(this.getContext());

		ViewUtils.addSubview(view, textView, rect, 18);
		textView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
		// tag 5 identifies the title label within a cell
		textView.setTag(5);
		textView.setFont(titleLabel.getFont());
		textView.setTextColor(titleLabel.getTextColors());
		textView.setGravity(titleLabel.getGravity());
		textView.setEllipsize(titleLabel.getEllipsize());
		textView.setMaxLines(titleLabel.getMaxLines());
		textView.setShadowLayer(titleLabel.getShadowRadius(), titleLabel.getShadowDx(), titleLabel.getShadowDy(), titleLabel.getShadowColor());
		textView.setBackgroundColor(ViewUtils.getBackgroundColor(titleLabel));

		view.setBackgroundColor(Color.TRANSPARENT);
		view.setBackgroundColor(ViewUtils.getBackgroundColor(titleLabel));
	}

	private void setNrows(int nrows) {
		this.nrows = nrows;
	}

	private void setRows(TableOfContentsRowItem[] rows) {
		this.rows = rows;
	}

	/**
	 * Any index other than -1 must be below nrows, because it is used to read rows. The old and
	 * new rows are reloaded only when the selection changes, so their selection colours are
	 * applied again, and the field is updated last so that the first reload uses the previous
	 * index.
	 */
	private void setSelectedRowNumber(int selectedRowNumber) {
		if (selectedRowNumber == -1) {
			this.selectedPageNumber = -1;
			this.selectedItemType = TableOfContentsItemType.Article;
		} else {
			this.selectedPageNumber = rows[selectedRowNumber].page;
			this.selectedItemType = rows[selectedRowNumber].type;
			table.scrollToRowAtIndexPath(selectedRowNumber);
		}

		if (selectedRowNumber != this.selectedRowNumber) {
			reloadRowNumber(this.selectedRowNumber);
			reloadRowNumber(selectedRowNumber);
		}

		this.selectedRowNumber = selectedRowNumber;
	}

	private void setShowSelection(boolean showSelection) {
		this.showSelection = showSelection;
	}

	private void setTable(TableView table) {
		this.table = table;
	}

	private boolean showSelection() {
		return showSelection;
	}

	private TableView table() {
		return table;
	}

	public int articleBorderColor() {
		return articleBorderColor;
	}

	public EdgeInsets articleBorderDimensions() {
		return articleBorderDimensions;
	}

	public EdgeInsets articleEdgeInsets() {
		return articleEdgeInsets;
	}

	public Label articleTitleLabel() {
		return articleTitleLabel;
	}

	public DocumentExtendedDataSource dataSource() {
		return dataSource;
	}

	public TableOfContentsDelegate delegate() {
		return delegate;
	}

	public EdgeInsets edgeInsets() {
		return edgeInsets;
	}

	public boolean hidesFirstArticleBorderInSection() {
		return hidesFirstArticleBorderInSection;
	}

	public boolean hidesLastArticleBorderInSection() {
		return hidesLastArticleBorderInSection;
	}

	public boolean hidesUnsectionedItems() {
		return hidesUnsectionedItems;
	}

	public int sectionBorderColor() {
		return sectionBorderColor;
	}

	public EdgeInsets sectionBorderDimensions() {
		return sectionBorderDimensions;
	}

	public EdgeInsets sectionEdgeInsets() {
		return sectionEdgeInsets;
	}

	public float sectionSeparatorSize() {
		return sectionSeparatorSize;
	}

	public Label sectionTitleLabel() {
		return sectionTitleLabel;
	}

	public int selectedBackgroundColor() {
		return selectedBackgroundColor;
	}

	public TableOfContentsItemType selectedItemType() {
		return selectedItemType;
	}

	public int selectedPageNumber() {
		return selectedPageNumber;
	}

	public int selectedShadowColor() {
		return selectedShadowColor;
	}

	public int selectedTextColor() {
		return selectedTextColor;
	}

	public void setArticleBorderColor(int articleBorderColor) {
		this.articleBorderColor = articleBorderColor;
	}

	public void setArticleBorderDimensions(EdgeInsets articleBorderDimensions) {
		this.articleBorderDimensions = articleBorderDimensions;
	}

	public void setArticleEdgeInsets(EdgeInsets articleEdgeInsets) {
		this.articleEdgeInsets = articleEdgeInsets;
	}

	void setArticleTitleLabel(Label articleTitleLabel) {
		this.articleTitleLabel = articleTitleLabel;
	}

	public void setDataSource(DocumentExtendedDataSource dataSource) {
		// Only a different instance triggers a rebuild. The selection fields are reset directly
		// because the old row indices do not apply to the new rows.
		if (this.dataSource != dataSource) {
			this.dataSource = dataSource;
			selectedRowNumber = -1;
			selectedPageNumber = -1;
			selectedItemType = TableOfContentsItemType.Article;
			refresh();
		}
	}

	public void setDelegate(TableOfContentsDelegate delegate) {
		this.delegate = delegate;
	}

	public void setEdgeInsets(EdgeInsets edgeInsets) {
		// Passes the insets to the table only when they differ from the current ones.
		if (!this.edgeInsets.equals(edgeInsets)) {
			this.edgeInsets = edgeInsets;
			table.setContentInsets(edgeInsets);
		}
	}

	/**
	 * Only stores the flag. A cell picks it up the next time it is displayed.
	 */
	public void setHidesFirstArticleBorderInSection(boolean hidesFirstArticleBorderInSection) {
		this.hidesFirstArticleBorderInSection = hidesFirstArticleBorderInSection;
	}

	public void setHidesLastArticleBorderInSection(boolean hidesLastArticleBorderInSection) {
		this.hidesLastArticleBorderInSection = hidesLastArticleBorderInSection;
	}

	public void setHidesUnsectionedItems(boolean hidesUnsectionedItems) {
		this.hidesUnsectionedItems = hidesUnsectionedItems;
	}

	public void setSectionBorderColor(int sectionBorderColor) {
		this.sectionBorderColor = sectionBorderColor;
	}

	public void setSectionBorderDimensions(EdgeInsets sectionBorderDimensions) {
		this.sectionBorderDimensions = sectionBorderDimensions;
	}

	public void setSectionEdgeInsets(EdgeInsets sectionEdgeInsets) {
		this.sectionEdgeInsets = sectionEdgeInsets;
	}

	public void setSectionSeparatorSize(float sectionSeparatorSize) {
		this.sectionSeparatorSize = sectionSeparatorSize;
	}

	void setSectionTitleLabel(Label sectionTitleLabel) {
		this.sectionTitleLabel = sectionTitleLabel;
	}

	public void setSelectedBackgroundColor(int selectedBackgroundColor) {
		this.selectedBackgroundColor = selectedBackgroundColor;
	}

	void setSelectedItemType(TableOfContentsItemType selectedItemType) {
		this.selectedItemType = selectedItemType;
	}

	public void setSelectedPageNumber(int selectedPageNumber) {
		// Maps the page to its last row. A page with no row, such as an unsectioned page that was
		// hidden, leaves the selection unchanged.
		if (this.selectedPageNumber != selectedPageNumber) {
			if (selectedPageNumber == -1) {
				setSelectedRowNumber(-1);
			} else {
				int index = indexOfPageNumber(selectedPageNumber);
				if (index != -1) {
					setSelectedRowNumber(index);
				}
			}
		}
	}

	public void setSelectedShadowColor(int selectedShadowColor) {
		this.selectedShadowColor = selectedShadowColor;
	}

	public void setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
	}

	/**
	 * Takes effect only at the next refresh.
	 */
	public void setShowsArticleItems(boolean showsArticleItems) {
		this.showsArticleItems = showsArticleItems;
	}

	public void setShowsSectionItems(boolean showsSectionItems) {
		this.showsSectionItems = showsSectionItems;
	}

	public boolean showsArticleItems() {
		return showsArticleItems;
	}

	public boolean showsSectionItems() {
		return showsSectionItems;
	}

	@Override
	public ViewGroup tableViewCellForRowAtIndexPath(TableView view, Integer i) {
		ViewGroup viewGroup;
		int index = i.intValue();

		if (rows[index].type == TableOfContentsItemType.Article) {
			viewGroup = table.dequeueReusableCellWithIdentifier("ArticleCell");
			if (viewGroup == null) {
				viewGroup = cellWithIdentifier("ArticleCell");
				setCell(viewGroup, articleTitleLabel, articleEdgeInsets);
				setCell(viewGroup, articleBorderDimensions, articleBorderColor);
				reportControlsAddedForIndex(index, viewGroup);
			}

			Label textView = (Label)viewGroup.findViewWithTag(5);
			textView.setText(dataSource.titleForPageNumber(rows[index].page));
		} else if (rows[index].type == TableOfContentsItemType.Section) {
			viewGroup = table.dequeueReusableCellWithIdentifier("SectionCell");
			if (viewGroup == null) {
				viewGroup = cellWithIdentifier("SectionCell");
				setCell(viewGroup, sectionTitleLabel, sectionEdgeInsets);
				setCell(viewGroup, sectionBorderDimensions, sectionBorderColor);
				reportControlsAddedForIndex(index, viewGroup);
			}

			Label textView = (Label)viewGroup.findViewWithTag(5);
			textView.setText(dataSource.sectionForPageNumber(rows[index].page));
		} else {
			// Separator cells have no title label or borders, so the border and selection steps at
			// display time find nothing to change in them.
			viewGroup = table.dequeueReusableCellWithIdentifier("SeparatorCell");
			if (viewGroup == null) {
				viewGroup = cellWithIdentifier("SeparatorCell");
				reportControlsAddedForIndex(index, viewGroup);
			}
		}

		return viewGroup;
	}

	@Override
	public void tableViewDidSelectRowAtIndexPath(TableView view, Integer index) {
		setSelectedRowNumber(index);

		sendActionsForControlEvents(2);
	}

	@Override
	public float tableViewHeightForRowAtIndexPath(TableView view, Integer i) {
		int index = i.intValue();
		float height;

		if (rows[index].type == TableOfContentsItemType.Article) {
			Label textView = articleTitleLabel();
			String text = dataSource.titleForPageNumber(rows[index].page);
			EdgeInsets insets = articleEdgeInsets;
			float width = table.getContentWidth() - insets.left - insets.right;
			height = reportHeightForIndex(index, width);

			if (height <= 0.0f) {
				height = StringUtils.stringSizeWithLabel(text, textView, new Size(width, textView.getLineHeight() * textView.getMaxLines())).height;
			}
			height = Math.max(height, textView.getLineHeight());
			height += insets.top + insets.bottom;
		} else if (rows[index].type == TableOfContentsItemType.Section) {
			Label textView = sectionTitleLabel();
			String text = dataSource.sectionForPageNumber(rows[index].page);
			EdgeInsets insets = sectionEdgeInsets;
			float width = table.getContentWidth() - insets.left - insets.right;
			height = reportHeightForIndex(index, width);

			if (height <= 0.0f) {
				height = StringUtils.stringSizeWithLabel(text, textView, new Size(width, textView.getLineHeight() * textView.getMaxLines())).height;
			}
			height = Math.max(height, textView.getLineHeight());
			height += insets.top + insets.bottom;
		} else {
			height = sectionSeparatorSize;
		}

		return height;
	}

	@Override
	public int tableViewNumberOfRowsInSection(TableView view, int section) {
		return nrows;
	}

	@Override
	public void tableViewWillDisplayCell(TableView view, ViewGroup cell, Integer i) {
		int index = i.intValue();

		if (rows[index].type == TableOfContentsItemType.Article) {
			// Hides the top border when the row is first or follows a non-article row.
			if (hidesFirstArticleBorderInSection) {
				boolean hide = true;

				if (index != 0) {
					if (rows[index - 1].type == TableOfContentsItemType.Article) {
						hide = false;
					}
				}

				View borderView = cell.findViewWithTag(1);
				if (borderView != null) {
					borderView.setVisibility(hide ? View.GONE : View.VISIBLE);
				}
			}

			// Hides the bottom border when the row is last or is followed by a non-article row.
			if (hidesLastArticleBorderInSection) {
				boolean hide = true;

				if (index != nrows - 1) {
					if (rows[index + 1].type == TableOfContentsItemType.Article) {
						hide = false;
					}
				}

				View borderView = cell.findViewWithTag(3);
				if (borderView != null) {
					borderView.setVisibility(hide ? View.GONE : View.VISIBLE);
				}
			}
		}

		if (showSelection) {
			Label textView = (Label)cell.findViewWithTag(5);
			if (textView != null) {
				// Matches by page and type, so a Section row and an Article row for the same page
				// are highlighted separately.
				if (rows[index].page == selectedPageNumber && rows[index].type == selectedItemType) {
					if (selectedTextColor != 0) {
						textView.setTextColor(selectedTextColor);
					}
					if (selectedShadowColor != 0) {
						textView.setShadowLayer(textView.getShadowRadius(), textView.getShadowDx(), textView.getShadowDy(), selectedShadowColor);
					}
					if (selectedBackgroundColor != 0) {
						textView.setBackgroundColor(selectedBackgroundColor);
						cell.setBackgroundColor(selectedBackgroundColor);
					}
				} else {
					// Restores only the attributes that a non-zero selection colour could have
					// changed, using the section or article template.
					Label label = (rows[index].type == TableOfContentsItemType.Section) ? sectionTitleLabel : articleTitleLabel;

					if (selectedTextColor != 0) {
						textView.setTextColor(label.getTextColors());
					}
					if (selectedShadowColor != 0) {
						textView.setShadowLayer(textView.getShadowRadius(), textView.getShadowDx(), textView.getShadowDy(), label.getShadowColor());
					}
					if (selectedBackgroundColor != 0) {
						textView.setBackgroundColor(ViewUtils.getBackgroundColor(label));
						cell.setBackgroundColor(ViewUtils.getBackgroundColor(label));
					}
				}
			}
		}

		reportRenderForIndex(index, cell);
	}

	@Override
	public Integer tableViewWillSelectRowAtIndexPath(TableView view, Integer index) {
		return (rows[index].type == TableOfContentsItemType.Separator) ? null : indexOfPageNumber(rows[index].page);
	}
}
