<?xml version="1.0" encoding="utf-8"?>
<!-- Stub web store: made-up RSS feed standing in for the feeds.example fakerss service (its query is not looked at) -->
<rss version="2.0"><channel><title>糗事百科</title><link>http://www.qiushibaike.com/</link><description>笑话</description>
<item><title>今天的笑话</title><link>http://www.qiushibaike.com/article/1.html</link><description>一个小笑话。</description><pubDate>Thu, 01 Mar 2012 06:00:00 GMT</pubDate><guid>http://www.qiushibaike.com/article/1.html</guid></item>
</channel></rss>
