/*
 * Checks the screens that use the provider's public pages: sending feedback, paging through news
 * and opening an article, and showing one TV channel's programme. Each test signs in, opens the
 * screen from the main menu and asserts on widgets, started intents or the records that the site
 * kept.
 */
package fenravo.fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

/** Feedback, news and the TV programme. */
public class WebSiteTest extends SiteTest {

    @Test
    public void feedbackReachesTheSite() {
        MainMenuActivity menu = signIn("inet1", "1111");
        click(menu, R.id.butFeedback);
        FeedbackActivity screen = next(menu, FeedbackActivity.class);
        assertEquals("Тариф: Домашний 50", text(screen, R.id.fb_txtTariff));
        type(screen, R.id.email, "ivanov@mail");
        type(screen, R.id.message, "Нет связи вечером");
        click(screen, R.id.butSend);
        assertEquals(screen.getString(R.string.fb_ErrIncorrEMail), dialogMessage());
        assertTrue(site.feedback.isEmpty());

        type(screen, R.id.email, "ivanov@mail.example");
        ((Spinner) view(screen, R.id.spinner)).setSelection(1);
        idle();
        click(screen, R.id.butSend);
        assertEquals(screen.getString(R.string.fb_fbSuccess), dialogMessage());
        assertEquals("[ivanov@mail.example;2;Нет связи вечером]", site.feedback.toString());
    }

    @Test
    public void newsPagesAndAnArticle() {
        MainMenuActivity menu = signIn("tv", "tv");
        click(menu, R.id.butNews);
        NewsActivity news = next(menu, NewsActivity.class);
        ListView list = (ListView) view(news, R.id.listView);
        // News comes ten to a page, and the second page holds the remaining two, so the label
        // reads current/total as 1/2.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Тариф \"Домашний 100\" стал быстрее", list.getAdapter().getItem(1));
        assertEquals("1/2", text(news, R.id.txtPage));

        click(news, R.id.butNext);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Новый офис", list.getAdapter().getItem(0));
        assertEquals("2/2", text(news, R.id.txtPage));
        assertFalse(view(news, R.id.butNext).isEnabled());

        click(news, R.id.butPrev);
        assertEquals("1/2", text(news, R.id.txtPage));
        assertFalse(view(news, R.id.butPrev).isEnabled());

        // Position 2 is the third headline on page 1.
        shadowOf(list).performItemClick(2);
        NewsViewActivity article = next(news, NewsViewActivity.class);
        assertEquals("Плановые работы на сети", text(article, R.id.txtHead));
        // Each paragraph of the article ends with a newline, including the last one.
        assertEquals("В ночь на 14 декабря возможны перерывы связи до 30 минут.\n", text(article, R.id.txtNews));
    }

    @Test
    public void channelProgramme() {
        MainMenuActivity menu = signIn("4951234567", "5555");
        click(menu, R.id.butProgramm);
        SelectChannel channels = next(menu, SelectChannel.class);
        ListView list = (ListView) view(channels, R.id.listChannels);
        assertEquals(4, list.getAdapter().getCount());

        shadowOf(list).performItemClick(2);
        // peekNextStartedActivity leaves the intent queued, so next() can still start the activity
        // from it.
        Intent intent = shadowOf(channels).peekNextStartedActivity();
        assertEquals("Спорт", intent.getStringExtra("Header"));
        NewsViewActivity programme = next(channels, NewsViewActivity.class);
        assertEquals("Спорт", text(programme, R.id.txtHead));
        // The programme reuses NewsViewActivity, with the channel as the head and one show per
        // line.
        assertEquals("10:00 Футбол. Обзор\n18:00 Хоккей. Прямая трансляция\n", text(programme, R.id.txtNews));
    }
}
