/*
 * Stand-in for the provider's account site and web site: a billing and sign-in service that
 * can't be had here. It serves stat.isp.example, stat.provider.example, provider.example and
 * portal.example on one port (stubs/hosts points the names at 127.0.0.1), keeps its accounts in
 * memory and computes every page from that state and the request, shaped line by line to what
 * the app's parsers read. A payment is recorded unpaid: it takes no money and credits nothing.
 *
 * Start: java stubs/site/ProviderSite.java [port]   (port 80 by default)
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class ProviderSite {
    static final int INTERNET = 0, CABLE_TV = 1, PHONE = 2;
    static final double CREDIT = 300;
    static final String UNAVAILABLE = "Услуга недоступна";

    /** A tariff, subscription, phone tariff or TV package: id, name, monthly fee, third column. */
    static class Offer {
        final String id, name, extra;
        final double fee;

        Offer(String id, String name, double fee, String extra) {
            this.id = id;
            this.name = name;
            this.fee = fee;
            this.extra = extra;
        }
    }

    public static class Account {
        final String login, cardId, cardNumber;
        final int kind;
        public String name, password, tariff, pending;
        public double balance;
        public boolean blocked, credit;
        public final TreeSet<String> packages = new TreeSet<String>();

        Account(String login, String password, int kind, String name, double balance, String tariff,
                String cardId, String cardNumber) {
            this.login = login;
            this.password = password;
            this.kind = kind;
            this.name = name;
            this.balance = balance;
            this.tariff = tariff;
            this.cardId = cardId;
            this.cardNumber = cardNumber;
        }
    }

    static final Offer[] TARIFFS = {
            new Offer("1", "Домашний 30", 300, "30"),
            new Offer("2", "Домашний 50", 450, "50"),
            new Offer("3", "Домашний 100", 700, "100")};
    static final Offer[] SUBSCRIPTIONS = {
            new Offer("11", "1 месяц", 420, "50"),
            new Offer("12", "3 месяца", 1200, "50"),
            new Offer("13", "6 месяцев", 2200, "100")};
    static final Offer[] PHONE_TARIFFS = {
            new Offer("21", "Телефония Городской", 200, "300 мин"),
            new Offer("22", "Телефония Безлимит", 350, "без ограничений")};
    static final Offer[] TV_PACKAGES = {
            new Offer("1", "Базовый", 250, "60 каналов"),
            new Offer("2", "Спорт", 150, "8 каналов"),
            new Offer("3", "Кино", 200, "12 каналов"),
            new Offer("4", "Детский", 100, "6 каналов")};
    static final String[][] NEWS = {
            {"17.12.2026", "Новогодние каникулы: режим работы офисов", "С 31 декабря по 8 января офисы работают с 10:00 до 16:00."},
            {"15.12.2026", "Тариф \"Домашний 100\" стал быстрее", "Скорость тарифа выросла без изменения цены."},
            {"12.12.2026", "Плановые работы на сети", "В ночь на 14 декабря возможны перерывы связи до 30 минут."},
            {"10.12.2026", "Новый пакет \"Детский\"", "Шесть детских каналов в одном пакете кабельного ТВ."},
            {"05.12.2026", "Оплата картой в личном кабинете", "Счёт можно пополнить онлайн без комиссии."},
            {"01.12.2026", "Абонементы на период", "Абонемент на 1, 3 или 6 месяцев дешевле помесячной оплаты."},
            {"25.11.2026", "Обратный звонок", "Оставьте номер, и специалист перезвонит в течение часа."},
            {"20.11.2026", "Кредит на 5 дней", "Если баланс закончился, возьмите кредит в личном кабинете."},
            {"15.11.2026", "Городская телефония", "Новый тариф \"Безлимит\" для домашнего телефона."},
            {"10.11.2026", "Спортивные трансляции", "Пакет \"Спорт\" покажет все матчи сезона."},
            {"01.11.2026", "Новый офис", "Открыт офис обслуживания на улице Ленина, 1."},
            {"20.10.2026", "Запуск сети", "Подключены первые дома нового микрорайона."}};
    static final String[][] CHANNELS = {
            {"Первый канал", "07:00 Доброе утро", "12:00 Новости", "21:00 Время"},
            {"Россия 1", "08:00 Утро России", "14:00 Вести", "20:00 Вести недели"},
            {"Спорт", "10:00 Футбол. Обзор", "18:00 Хоккей. Прямая трансляция"},
            {"Детский", "09:00 Мультфильмы", "19:00 Спокойной ночи, малыши!"}};

    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, Account> sessions = new HashMap<String, Account>();
    public final List<String> feedback = new ArrayList<String>();
    public final List<String> callbacks = new ArrayList<String>();
    public final List<String> payments = new ArrayList<String>();
    private HttpServer server;

    public ProviderSite() {
        add(new Account("inet1", "1111", INTERNET, "Иванов Иван Иванович", 450, "Домашний 50", null, null));
        add(new Account("inet2", "2222", INTERNET, "Смирнова Анна Петровна", 120, "Домашний 30", null, null));
        add(new Account("tv1001", "3333", CABLE_TV, "Петров Пётр Петрович", 600, "Кабельное ТВ", "7", "100200300"));
        add(new Account("tv1002", "4444", CABLE_TV, "Козлова Мария Игоревна", 300, "Кабельное ТВ", "8", "100200301"));
        add(new Account("4951234567", "5555", PHONE, "Сидоров Сергей Олегович", 350, "Телефония Городской", null, null));
        add(new Account("4957654321", "6666", PHONE, "Орлова Ольга Николаевна", 80, "Телефония Безлимит", null, null));
        accounts.get("tv1001").packages.add("1");
        accounts.get("tv1001").packages.add("2");
        accounts.get("tv1002").packages.add("1");
    }

    private void add(Account account) {
        accounts.put(account.login, account);
    }

    public static void main(String[] args) throws IOException {
        new ProviderSite().start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        form.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        Account account = sessions.get(cookie.replaceAll(".*PHPSESSID=([^;]*).*", "$1"));
        String page;
        synchronized (this) {
            page = route(host + path, form, account, exchange);
        }
        byte[] body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String route(String where, Map<String, String> form, Account account, HttpExchange exchange) {
        if (where.equals("stat.isp.example/login"))
            return login(form, exchange);
        if (where.startsWith("provider.example/index.php/"))
            return webSite(where.substring("provider.example/index.php/".length()), form);
        switch (where) {
            case "stat.provider.example/feedback/":
                return feedback(form);
            case "stat.provider.example/callback/":
                return callback(form);
            case "stat.provider.example/payment/":
                return payment(form);
        }
        if (account == null)
            return err("Войдите в личный кабинет");
        switch (where) {
            case "stat.provider.example/":
                return accountPage(account);
            case "stat.provider.example/info/":
                return account.kind != INTERNET || account.blocked ? err(UNAVAILABLE) : internetPage(account);
            case "stat.provider.example/info-t/":
                return account.kind != PHONE || account.blocked ? err(UNAVAILABLE) : phonePage(account);
            case "portal.example/info/":
                return account.kind != INTERNET ? err(UNAVAILABLE) : changeTariff(account, form);
            case "portal.example/info-t/":
                return account.kind != PHONE ? err(UNAVAILABLE) : changeTariff(account, form);
            case "stat.provider.example/tv_subscriptions/":
                return account.kind != CABLE_TV || account.blocked ? err(UNAVAILABLE) : tvPage(account);
            case "stat.isp.example/tv_subscriptions/":
                return account.kind != CABLE_TV ? err(UNAVAILABLE) : changePackages(account, form);
            case "stat.provider.example/payment/take-credit/":
                return credit(account, form);
            case "stat.provider.example/payment/block/":
                return block(account, form);
            case "stat.provider.example/change-password/":
                return changePassword(account, form);
        }
        return null;
    }

    // ---- sign-in and the account page ----

    private String login(Map<String, String> form, HttpExchange exchange) {
        Account account = accounts.get(form.get("login_name"));
        if (account == null || !account.password.equals(form.get("login_pass")))
            return page("<form method=\"post\" action=\"/login\">",
                    "<div class=\"bad-msg err\">Неверный логин или пароль</div>", "</form>");
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, account);
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
        return accountPage(account);
    }

    private String accountPage(Account account) {
        String tariff = account.kind == CABLE_TV ? "Кабельное ТВ: " + names(account.packages) : account.tariff;
        return page("<table>",
                "<tr><td>ФИО</td>",
                "<td>" + account.name + "</td></tr>",
                "<tr><td>Баланс</td>",
                "<td>" + money(account.balance) + "</td></tr>",
                "<tr><td>" + (account.kind == PHONE ? "Тариф на телефон" : "Текущий тариф") + "</td>",
                "<td>" + tariff + "</td></tr>",
                "</table>");
    }

    // ---- internet and phone tariffs ----

    private String internetPage(Account account) {
        Offer current = internetOffer(account.tariff);
        StringBuilder sb = new StringBuilder();
        sb.append("<table>\n<tr><td>Абонентская плата</td>\n<td>").append(amount(current.fee))
                .append(" руб.</td></tr>\n<tr><td>Скорость</td>\n<td>").append(current.extra)
                .append(" Мбит/с</td></tr>\n</table>\n");
        Offer pending = internetOffer(account.pending);
        if (pending != null)
            sb.append("Вы перейдете на новый тариф с начала следующего месяца:\n<table>\n<tr>\n<td>")
                    .append(pending.name).append(" ").append(String.format(Locale.US, "%.4f", pending.fee))
                    .append(" руб. </td>\n</tr>\n</table>\n");
        offers(sb, "Интернет-тарифы, открытые для подключения", TARIFFS, account, "");
        offers(sb, "Абонементы на период", SUBSCRIPTIONS, account, " ");
        return page(sb.toString());
    }

    private String phonePage(Account account) {
        StringBuilder sb = new StringBuilder();
        sb.append("<table>\n<tr><td>Абонентская плата</td>\n<td>")
                .append(amount(find(PHONE_TARIFFS, account.tariff).fee)).append(" руб.</td></tr>\n</table>\n");
        offers(sb, "Телефонные тарифы, открытые для подключения", PHONE_TARIFFS, account, "");
        return page(sb.toString());
    }

    /** One table row a line each: name, fee, third column, then the radio with its id. */
    private void offers(StringBuilder sb, String title, Offer[] offers, Account account, String nameEnd) {
        sb.append("<h3>").append(title).append("</h3>\n<table><tbody>\n");
        for (Offer offer : offers) {
            if (offer.name.equals(account.tariff))
                continue;
            sb.append("<tr>\n")
                    .append("<td style=\"text-align:center\">").append(offer.name).append(nameEnd).append("</td>\n")
                    .append("<td style=\"text-align:center\">").append(amount(offer.fee)).append("</td>\n")
                    .append("<td style=\"text-align:center\">").append(offer.extra).append("</td>\n")
                    .append("<td><input value=\"").append(offer.id).append("\" type=\"radio\" name=\"new_tariff\"")
                    .append(offer.fee > account.balance ? " disabled" : "").append("></td>\n</tr>\n");
        }
        sb.append("</tbody></table>\n");
    }

    private String changeTariff(Account account, Map<String, String> form) {
        if (account.blocked)
            return err(UNAVAILABLE);
        boolean subscription = "subscription".equals(form.get("new_tariff_type"));
        Offer[] list = account.kind == PHONE ? PHONE_TARIFFS : subscription ? SUBSCRIPTIONS : TARIFFS;
        Offer offer = null;
        for (Offer o : list)
            if (o.id.equals(form.get("submit_new_tariff")))
                offer = o;
        if (offer == null)
            return err("Тариф не выбран");
        if (offer.fee > account.balance)
            return err("Недостаточно средств для подключения тарифа");
        if ("2".equals(form.get("new_tariff_start_type"))) {
            account.pending = offer.name;
            return msg("С начала следующего месяца тариф: " + offer.name);
        }
        account.tariff = offer.name;
        account.pending = null;
        if (subscription)
            account.balance -= offer.fee;
        return msg("Тариф изменён: " + offer.name);
    }

    // ---- cable TV ----

    private String tvPage(Account account) {
        double fee = 0;
        for (String id : account.packages)
            fee += find(TV_PACKAGES, id).fee;
        StringBuilder sb = new StringBuilder();
        sb.append("<table>\n<tr><td>Общая абонентская плата за ТВ</td>\n<td>").append(amount(fee))
                .append(" руб.</td></tr>\n<tr><td>Текущие подключенные пакеты</td>\n<td>")
                .append(names(account.packages)).append("</td></tr>\n</table>\n")
                .append("<p>Пакеты для Ваших карт доступа</p>\n<select name=\"card\">\n<option value=")
                .append(account.cardId).append(">").append(account.cardNumber).append("</option>\n</select>\n")
                .append("<table>\n<thead><tr><th>Пакет</th><th>Описание пакета</th><th>Стоимость</th><th></th></tr></thead>\n<tbody>\n");
        for (Offer offer : TV_PACKAGES)
            sb.append("<tr>\n<td style=\"text-align:center\">").append(offer.name).append("\n</td>\n<td>")
                    .append(offer.extra).append("</td>\n<td style=\"text-align:center\">").append(amount(offer.fee))
                    .append("</td>\n<td><input value=\"").append(offer.id).append("\" type=\"checkbox\" name=\"stringed[]\"")
                    .append(account.packages.contains(offer.id) ? " checked=\"checked\"" : "").append("></td>\n</tr>\n");
        sb.append("</tbody>\n</table>\n");
        return page(sb.toString());
    }

    private String changePackages(Account account, Map<String, String> form) {
        if (account.blocked)
            return err(UNAVAILABLE);
        if (!account.cardId.equals(form.get("new_tariff_id")) || !account.cardNumber.equals(form.get("new_card_id")))
            return err("Неизвестная карта доступа");
        TreeSet<String> chosen = new TreeSet<String>();
        double fee = 0;
        for (String id : String.valueOf(form.get("new_stringed")).replaceAll("[\\[\\] ]", "").split(",")) {
            if (id.isEmpty())
                continue;
            Offer offer = find(TV_PACKAGES, id);
            if (offer == null)
                return err("Неизвестный пакет " + id);
            chosen.add(id);
            fee += offer.fee;
        }
        if (fee > account.balance)
            return err("Недостаточно средств для подключения пакетов");
        account.packages.clear();
        account.packages.addAll(chosen);
        return msg("Подключены пакеты: " + names(chosen));
    }

    // ---- credit, block, password ----

    private String credit(Account account, Map<String, String> form) {
        if (account.kind != INTERNET || account.blocked || account.credit)
            return err(UNAVAILABLE);
        if (!"1".equals(form.get("submit_credit")))
            return page("<p>Доступен кредит на сумму " + amount(CREDIT) + " руб. на 5 дней</p>");
        account.credit = true;
        account.balance += CREDIT;
        return msg("Кредит на сумму " + amount(CREDIT) + " руб. зачислен на счёт");
    }

    private String block(Account account, Map<String, String> form) {
        if (account.blocked)
            return err(UNAVAILABLE);
        if (!"1".equals(form.get("submit_block")))
            return page("<p>Добровольная блокировка лицевого счёта " + account.login + "</p>");
        account.blocked = true;
        return msg("Лицевой счёт " + account.login + " заблокирован");
    }

    private String changePassword(Account account, Map<String, String> form) {
        if (!account.password.equals(form.get("old_password")))
            return err("Неверный старый пароль");
        String password = form.get("new_password");
        if (password == null || password.isEmpty())
            return err("Новый пароль не задан");
        account.password = password;
        return msg("Пароль изменён");
    }

    // ---- forms that need no session: payment, feedback, callback ----

    private String payment(Map<String, String> form) {
        Account account = accounts.get(form.get("account"));
        if (account == null)
            return err("Неизвестный лицевой счёт");
        double sum;
        try {
            sum = Double.parseDouble(String.valueOf(form.get("amount")).replace(',', '.'));
        } catch (NumberFormatException e) {
            sum = 0;
        }
        if (!(sum > 0))
            return err("Неверная сумма платежа");
        payments.add(account.login + ";" + form.get("new_payment_fio") + ";" + money(sum));
        return msg("Платёж №" + payments.size() + ": лицевой счёт " + account.login + ", "
                + form.get("new_payment_fio") + ", сумма " + money(sum) + " руб. Статус: не оплачен");
    }

    private String feedback(Map<String, String> form) {
        String text = form.get("feedback_text");
        if (text == null || text.trim().isEmpty())
            return err("Пустое сообщение");
        feedback.add(form.get("feedback_answer") + ";" + form.get("feedback_theme") + ";" + text);
        return msg("Ваше сообщение успешно отправлено");
    }

    private String callback(Map<String, String> form) {
        String phone = form.get("callback_phone");
        if (phone == null || phone.trim().isEmpty())
            return err("Укажите номер телефона");
        callbacks.add(phone + ";" + form.get("callback_name"));
        return msg("Заявка №" + callbacks.size() + " принята: перезвоним по номеру " + phone);
    }

    // ---- web site: news and the TV programme ----

    private String webSite(String path, Map<String, String> form) {
        if (path.equals("about/news")) {
            int start = Integer.parseInt(form.containsKey("start") ? form.get("start") : "0");
            int pages = (NEWS.length + 9) / 10;
            StringBuilder sb = new StringBuilder("<table class=\"news\"><tbody>\n");
            for (int i = start; i < Math.min(start + 10, NEWS.length); i++)
                sb.append("<tr><td class=\"new_date\">").append(NEWS[i][0]).append("</td>\n")
                        .append("<td><a href=\"/index.php/about/news/").append(i + 1).append("\">\n")
                        .append("    ").append(NEWS[i][1].replace("\"", "&quot;")).append("</a></td></tr>\n");
            sb.append("</tbody></table>\n<p class=\"counter\">Страница ").append(start / 10 + 1)
                    .append(" из ").append(pages).append("\n</p>\n");
            return page(sb.toString());
        }
        if (path.startsWith("about/news/")) {
            int i = Integer.parseInt(path.substring("about/news/".length())) - 1;
            return i < 0 || i >= NEWS.length ? null : article(NEWS[i][1], NEWS[i][2]);
        }
        if (path.equals("tv-programma")) {
            StringBuilder sb = new StringBuilder("<ul>\n");
            for (int i = 0; i < CHANNELS.length; i++)
                sb.append("<li class=\"channel\"><a href=\"/index.php/tv-programma/").append(i + 1).append("\">")
                        .append(CHANNELS[i][0]).append("</a></li>\n");
            return page(sb.append("</ul>\n").toString());
        }
        if (path.startsWith("tv-programma/")) {
            int i = Integer.parseInt(path.substring("tv-programma/".length())) - 1;
            if (i < 0 || i >= CHANNELS.length)
                return null;
            String[] lines = new String[CHANNELS[i].length - 1];
            System.arraycopy(CHANNELS[i], 1, lines, 0, lines.length);
            return article(CHANNELS[i][0], lines);
        }
        return null;
    }

    /** The site's article template: title, one paragraph a line, then the archive link. */
    private String article(String title, String... paragraphs) {
        StringBuilder sb = new StringBuilder("<div id=\"system-message-container\"></div>\n<h2>")
                .append(title).append("</h2>\n");
        for (String paragraph : paragraphs)
            sb.append("<p>").append(paragraph).append("</p>\n");
        return page(sb.append("<p><a href=\"/index.php/about/news\">Архив новостей</a></p>\n").toString());
    }

    // ---- helpers ----

    private static String page(String... lines) {
        StringBuilder sb = new StringBuilder("<html>\n<head><meta charset=\"utf-8\"></head>\n<body>\n");
        for (String line : lines)
            sb.append(line).append(line.endsWith("\n") ? "" : "\n");
        return sb.append("</body>\n</html>\n").toString();
    }

    private static String msg(String text) {
        return page("<div class=\"msg\">" + text + "</div>");
    }

    private static String err(String text) {
        return page("<div class=\"err\">" + text + "</div>");
    }

    private static Offer find(Offer[] offers, String idOrName) {
        for (Offer offer : offers)
            if (offer.id.equals(idOrName) || offer.name.equals(idOrName))
                return offer;
        return null;
    }

    private static Offer internetOffer(String name) {
        Offer offer = find(TARIFFS, name);
        return offer != null ? offer : find(SUBSCRIPTIONS, name);
    }

    private static String names(Iterable<String> packageIds) {
        StringBuilder sb = new StringBuilder();
        for (String id : packageIds)
            sb.append(sb.length() > 0 ? ", " : "").append(find(TV_PACKAGES, id).name);
        return sb.toString();
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String amount(double value) {
        return String.format(Locale.US, "%.0f", value);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> form = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty())
            return form;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                form.put(pair.substring(0, Math.max(eq, 0)), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
