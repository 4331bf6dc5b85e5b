package com.almenia.sopa.ui.lib;

import atlantafx.base.theme.Styles;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A small modal window with a flat, full-width option per line, sized to its content and opened around the pointer.
 */
public class SelectDialog<T> extends Stage {

    private static final double MAX_HEIGHT = 500;
    private static final double SCROLLBAR_WIDTH = 16;
    private static final double MAX_SCREEN_FRACTION = 0.9;
    private static final double SLACK = 2;

    public SelectDialog(
            final Window owner,
            final String title,
            final String emptyText,
            final List<T> options,
            final Function<T, String> nameOf,
            final Function<T, String> tooltipOf,
            final Consumer<T> onSelect) {
        initOwner(owner);
        initModality(Modality.WINDOW_MODAL);
        setTitle(title);

        VBox list = new VBox();
        list.setPadding(new Insets(4));
        for (T option : options) {
            list.getChildren().add(createOption(nameOf.apply(option), tooltipOf.apply(option), () -> {
                onSelect.accept(option);
                close();
            }));
        }
        if (options.isEmpty()) {
            list.getChildren().add(new Label(emptyText));
        }
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);

        BorderPane root = new BorderPane(scroll);
        setScene(new Scene(root));
        // sized now and again once shown
        packAroundMouse(root, scroll);
        // The first pass gives the window a size before showing; once shown, CSS and screen are
        // final, so it is measured again.
        setOnShown(e -> packAroundMouse(root, scroll));
    }

    /** A flat option button for the list, with optional tooltip, that runs {@code select} when pressed. */
    private static Button createOption(
            final String name, final String tooltip, final Runnable select) {
        Button option = new Button(name) {
            @Override
            protected double computePrefWidth(final double height) {
                // Two extra pixels keep the label from being elided with "..." when widths round.
                return super.computePrefWidth(height) + SLACK;
            }

            @Override
            protected double computeMinWidth(final double height) {
                // Min equals pref so a narrow scroll pane never squeezes option text into
                // ellipsis.
                return computePrefWidth(height);
            }
        };
        Styles.addStyleClass(option, Styles.FLAT);
        option.setMnemonicParsing(false); // names may contain '_'
        option.setMaxWidth(Double.MAX_VALUE);
        option.setAlignment(Pos.CENTER_LEFT);
        if (tooltip != null && !tooltip.isBlank()) {
            option.setTooltip(new Tooltip(tooltip));
        }
        option.setOnAction(e -> select.run());
        return option;
    }

    private void packAroundMouse(final BorderPane root, final ScrollPane scroll) {
        /* measure fresh, without the previous size or scrollbars */
        root.setPrefSize(-1, -1);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        root.applyCss();
        root.layout();

        Rectangle2D bounds = screenOfMouse().getVisualBounds();
        double maxWidth = bounds.getWidth() * MAX_SCREEN_FRACTION;
        // Height is capped at 500 or 90% of the screen, whichever is smaller; width only by the
        // screen.
        double maxHeight = Math.min(MAX_HEIGHT, bounds.getHeight() * MAX_SCREEN_FRACTION);

        // the smallest window that fits the content
        double contentWidth = root.prefWidth(-1) + SLACK;
        double contentHeight = root.prefHeight(-1) + SLACK;

        /* A scrollbar in one direction takes room from the other, so it may make a bar in that direction needed too;
        the needed bars get room reserved instead of covering the content. */
        boolean scrollsDown = contentHeight > maxHeight;
        // Example: content 300 wide, vertical bar needed, max 310: 300 + 16 > 310, so a horizontal
        // bar is needed too.
        boolean scrollsAcross = (contentWidth + (scrollsDown ? SCROLLBAR_WIDTH : 0)) > maxWidth;
        // Re-checked because a horizontal bar costs 16 of height and may push the content over the
        // limit.
        scrollsDown = scrollsDown
                || (scrollsAcross && (contentHeight + SCROLLBAR_WIDTH > maxHeight));

        double width = Math.min(contentWidth + (scrollsDown ? SCROLLBAR_WIDTH : 0), maxWidth);
        double height = Math.min(contentHeight + (scrollsAcross ? SCROLLBAR_WIDTH : 0), maxHeight);

        scroll.setHbarPolicy(
                scrollsAcross ? ScrollPane.ScrollBarPolicy.AS_NEEDED : ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(
                scrollsDown ? ScrollPane.ScrollBarPolicy.AS_NEEDED : ScrollPane.ScrollBarPolicy.NEVER);

        root.setPrefSize(width, height);
        // Caps later growth of the stage itself, not only the root's preferred size.
        setMaxHeight(maxHeight);
        sizeToScene();
        centerOnMouseInsideScreen(width, height, bounds);
    }

    /** The screen under the pointer, or the primary screen if none is found. */
    private static Screen screenOfMouse() {
        // The pointer position decides which monitor bounds are used when several screens exist.
        Point2D mouse = new Robot().getMousePosition();
        ObservableList<Screen> screens =
                Screen.getScreensForRectangle(new Rectangle2D(mouse.getX(), mouse.getY(), 1, 1));
        // A pointer outside every screen's bounds falls back to the primary screen.
        return screens.isEmpty() ? Screen.getPrimary() : screens.getFirst();
    }

    /**
     * Centered on the pointer, then moved back inside the screen bounds.
     */
    private void centerOnMouseInsideScreen(
            final double width, final double height, final Rectangle2D bounds) {
        Point2D mouse = new Robot().getMousePosition();
        // Clamped so the window stays inside the visual bounds; example: pointer at x 50, width
        // 200, min 0 gives x 0, not -50.
        setX(clamp(mouse.getX() - width / 2, bounds.getMinX(), bounds.getMaxX() - width));
        setY(clamp(mouse.getY() - height / 2, bounds.getMinY(), bounds.getMaxY() - height));
    }

    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(value, max));
    }
}
