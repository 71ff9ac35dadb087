// Stand-in: a small ceru_v2 plugin for the market mirror stub (MarketMirrorStub), written for the stub kg music service; the stub serves it with its own origin in place of __ORIGIN__.
/**
 * @name 酷狗音乐
 * @version 2.0.11
 * @author plugin-author
 * @description 酷狗音乐音源（搜索 / 取链）
 */
const ORIGIN = '__ORIGIN__';
const QUALITIES = ['128k', '320k', 'flac'];

exports.manifest = {
  id: 'ceru.kugou',
  name: '酷狗音乐',
  version: '2.0.11',
  author: 'plugin-author',
  description: '酷狗音乐音源（搜索 / 取链）',
  contributes: { providers: [{ id: 'kugou', name: '酷狗音乐', qualities: QUALITIES }] }
};

exports.activate = async (ctx) => {
  const search = async (query, limit) => {
    const qs = 'format=json&page=1&pagesize=' + (limit || 30) + '&keyword=' + encodeURIComponent(query);
    const res = await ctx.http.request({ url: ORIGIN + '/api/v3/search/song?' + qs });
    if (res.status !== 200 || !res.body || res.body.status !== 1) throw new Error('HTTP ' + res.status + ' 搜索失败');
    return res.body.data.info.map(s => ({
      ref: { kind: 'track', providerId: 'kugou', id: s.hash, hash: s.hash, title: s.songname, artist: s.singername },
      title: s.songname,
      artists: [{ name: s.singername }],
      album: { title: s.album_name, ref: { id: s.album_id } },
      duration: Number(s.duration),
      artworkUrl: s.trans_param.union_cover.replace('{size}', '480')
    }));
  };

  ctx.providers.register('kugou', {
    tracks: {
      search: async (q) => ({ items: await search(q.query, q.limit) }),
      // Only a song the service finds by its title and singer gets a link.
      resolve: async (ref, quality) => {
        if (!QUALITIES.includes(quality)) throw new Error('不支持的音质: ' + quality);
        const hash = String(ref.hash || ref.id);
        const hits = await search(((ref.title || '') + ' ' + (ref.artist || '')).trim());
        if (!hits.some(t => t.ref.hash === hash)) throw new Error('未找到歌曲: ' + hash);
        return { ok: true, url: ORIGIN + '/media/kg/' + hash + '.wav', quality };
      }
    }
  });
};
