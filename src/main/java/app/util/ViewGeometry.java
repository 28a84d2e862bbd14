/*
 * Maps points and rectangles between the coordinate spaces of nested Android views by walking up
 * the parent chain, applying each level's scale and position. There are two kinds of walk: one
 * uses getX/getY, which include translation, and the other uses getLeft/getTop, which do not. A
 * walk stops at the given ancestor, whose own scale and offset are not applied, or at the first
 * parent that is not a View. Helpers also find a root frame and detach views.
 */
package app.util;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public abstract class ViewGeometry {

    public static PointF mapPoint(float x, float y, View view, View origin, View viewParent) {
        // Both the point and the origin's top-left are expressed in viewParent's space.
        // Subtracting them and dividing by the origin's own scale gives the point in the origin's
        // local units.
        PointF source = convertPointByTranslation(x, y, view, viewParent);
        PointF target = convertPointByTranslation(0, 0, origin, viewParent);
        source.offset(-target.x, -target.y);
        source.x /= origin.getScaleX();
        source.y /= origin.getScaleY();
        return source;
    }

    public static Rect mapRect(Rect rect, View view, View container, View activeView) {
        PointF topLeft = ViewGeometry.mapPoint(rect.left, rect.top, view, container, activeView);
        PointF bottomRight = ViewGeometry.mapPoint(rect.right, rect.bottom, view, container, activeView);
        // The top-left corner is truncated, while the bottom-right corner is rounded to nearest
        // for non-negative values; for example, 10.7 becomes 10 but 20.6 becomes 21.
        return new Rect((int) topLeft.x, (int) topLeft.y,(int) (bottomRight.x + 0.5f), (int) (bottomRight.y + 0.5f));
    }

    public static ViewGroup findRootFrame(View view) {
        View currentView = view;
        FrameLayout result = null;
        do {
            if (currentView instanceof FrameLayout) {
                // A FrameLayout with the content id ends the search at once. Otherwise the
                // outermost FrameLayout met on the way up is returned, or null if there is none.
                if (currentView.getId() == android.R.id.content) {
                    return (ViewGroup) currentView;
                }
                result = (FrameLayout) currentView;
            }

            if (currentView != null) {
                ViewParent viewParent = currentView.getParent();
                currentView = viewParent instanceof View ? (View) viewParent : null;
            }
        } while (currentView != null);
        return result;
    }

    public static PointF getCumulativeScale(View view) {
        PointF pointF = new PointF(1.0f, 1.0f);
        View current = view;
        while (true) {
            if (current == null) break;
            pointF.x *= current.getScaleX();
            pointF.y *= current.getScaleY();
            // Multiplies the scale of the view and of every View ancestor; for example, 0.5 inside
            // 2.0 gives 1.0.
            if (current.getParent() instanceof View) {
                current = (View) current.getParent();
            } else {
                break;
            }
        }
        return pointF;
    }

    public static PointF convertPointByTranslation(float x, float y, View startingView, View targetAncestor) {
        View currentView = startingView;
        PointF pointF = new PointF(x, y);
        while (currentView != targetAncestor) {
            // Scaling before the offset applies each level's scale about that view's top-left
            // corner rather than its pivot. If targetAncestor is never reached, the result is in
            // the topmost View's space.
            pointF.x *= currentView.getScaleX();
            pointF.y *= currentView.getScaleY();
            pointF.offset(currentView.getX(), currentView.getY());
            ViewParent viewParent = currentView.getParent();
            if (viewParent instanceof View) {
                currentView = (View) viewParent;
            } else {
                break;
            }
        }
        return pointF;
    }

    public static PointF convertPointByLayout(float x, float y, View startingView, View targetAncestor) {
        View currentView = startingView;
        PointF pointF = new PointF(x, y);
        while (currentView != targetAncestor) {
            pointF.x *= currentView.getScaleX();
            pointF.y *= currentView.getScaleY();
            // getLeft/getTop ignore translationX/Y, so offsets from translation are left out,
            // unlike in convertPointByTranslation.
            pointF.offset(currentView.getLeft(), currentView.getTop());
            ViewParent viewParent = currentView.getParent();
            if (viewParent instanceof View) {
                currentView = (View) viewParent;
            } else {
                break;
            }
        }
        return pointF;
    }

    public static RectF getBoundsInAncestor(View startingView, View ancestor) {
        PointF topLeft = convertPointByLayout(0.0f, 0.0f, startingView, ancestor);
        // Both corners use the layout walk, so the bounds include scale but not translation.
        PointF bottomRight = convertPointByLayout(startingView.getWidth(), startingView.getHeight(), startingView, ancestor);
        return new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }

    public static RectF getRectInAncestor(View view, View ancestor) {
        RectF rectF = new RectF(0.0f, 0.0f, view.getWidth(), view.getHeight());
        while (view != ancestor) {
            rectF.left *= view.getScaleX();
            rectF.top *= view.getScaleY();
            rectF.right *= view.getScaleX();
            rectF.bottom *= view.getScaleY();
            // Unlike getBoundsInAncestor, this walk uses getX/getY, so translation is included.
            rectF.offset(view.getX(), view.getY());
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                view = (View) parent;
            } else {
                break;
            }
        }
        // Padding is subtracted only when ancestor was actually reached, giving the rect in ancestor's
        // content area.
        if (view == ancestor) {
            rectF.offset(-view.getPaddingLeft(), -view.getPaddingTop());
        }
        return rectF;
    }

    public static void removeFromParent(View view) {
        if (view!=null) {
            ViewParent parent = view.getParent();
            // Only a ViewGroup parent can remove children, so any other parent, or a null view,
            // leaves things as they are.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    public static void removeFromParentLater(View view) {
        if (view!=null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup pv = (ViewGroup) parent;
                // The removal runs later from the parent's message queue, against the parent
                // captured at call time, so the hierarchy is unchanged when this method returns.
                pv.post(() -> { pv.removeView(view); });
            }
        }
    }

}
