// Stand-in: a small ceru_v2 plugin for the market mirror stub (MarketMirrorStub), written for the stub kw music service; the stub serves it with its own origin in place of __ORIGIN__.
/**
 * @name 酷我音乐
 * @version 2.0.8
 * @author plugin-author
 * @description 酷我音乐音源（搜索 / 取链 / 歌词）
 */
const ORIGIN = '__ORIGIN__';
const QUALITIES = ['128k', '320k', 'flac'];

exports.manifest = {
  id: 'ceru.kuwo',
  name: '酷我音乐',
  version: '2.0.8',
  author: 'plugin-author',
  description: '酷我音乐音源（搜索 / 取链 / 歌词）',
  contributes: { providers: [{ id: 'kuwo', name: '酷我音乐', qualities: QUALITIES }] }
};

exports.activate = async (ctx) => {
  const get = async (path, query) => {
    const qs = Object.keys(query).map(k => k + '=' + encodeURIComponent(query[k])).join('&');
    const res = await ctx.http.request({ url: ORIGIN + path + '?' + qs });
    if (res.status !== 200 || !res.body) throw new Error('HTTP ' + res.status + ' ' + path);
    return res.body;
  };
  const search = async (query, limit) =>
    (await get('/r.s', { all: query, ft: 'music', client: 'kt', pn: 0, rn: limit || 30, rformat: 'json', encoding: 'utf8' })).abslist.map(s => {
      const id = s.MUSICRID.replace(/^MUSIC_/, '');
      return {
        ref: { kind: 'track', providerId: 'kuwo', id, title: s.SONGNAME, artist: s.ARTIST },
        title: s.SONGNAME,
        artists: [{ name: s.ARTIST }],
        album: { title: s.ALBUM, ref: { id: s.ALBUMID } },
        duration: Number(s.DURATION),
        artworkUrl: s.web_albumpic_short ? ORIGIN + '/star/albumcover/' + s.web_albumpic_short.replace('120/', '500/') : ''
      };
    });

  ctx.providers.register('kuwo', {
    tracks: {
      search: async (q) => ({ items: await search(q.query, q.limit) }),
      // Only a song the service finds by its title and singer gets a link.
      resolve: async (ref, quality) => {
        if (!QUALITIES.includes(quality)) throw new Error('不支持的音质: ' + quality);
        const hits = await search(((ref.title || '') + ' ' + (ref.artist || '')).trim());
        if (!hits.some(t => t.ref.id === String(ref.id))) throw new Error('未找到歌曲: ' + ref.id);
        return { ok: true, url: ORIGIN + '/media/kw/' + ref.id + '.wav', quality };
      },
      // A translated line follows its original with the same time.
      lyrics: async (ref) => {
        const body = await get('/newh5/singles/songinfoandlrc', { musicId: ref.id });
        if (body.status !== 200) throw new Error(body.msg || '无歌词');
        return { lines: body.data.lrclist.map(l => ({ startTimeMs: Math.round(Number(l.time) * 1000), text: l.lineLyric })) };
      }
    }
  });
};
