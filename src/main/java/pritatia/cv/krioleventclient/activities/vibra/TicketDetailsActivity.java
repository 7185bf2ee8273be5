/*
 * Shows one event's dates and, under each date, a table of its tickets with a quantity spinner per
 * ticket, all read from the local database through DbAdapter. On the pay tap, each non-zero
 * spinner choice is written both to the reservation tables and to the in-memory lists _tickets and
 * _realizationDates. checkTicketAvailability then posts those lists as JSON to the availability
 * endpoint and opens CartActivity if the reply says success. The spinners and the click handler
 * share spinnerList, and each spinner carries its ticket data as its tag. inicializeComponents
 * must run before displayBilhetesDisponiveis, because it opens the database, loads sold counts and
 * creates spinnerList.
 */
package pritatia.cv.krioleventclient.activities.vibra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pritatia.cv.krioleventclient.R;
import pritatia.cv.krioleventclient.erros.ErroService;
import pritatia.cv.krioleventclient.models.Evento;
import pritatia.cv.krioleventclient.models.RealizationDate;
import pritatia.cv.krioleventclient.models.SelectedTicketViewModel;
import pritatia.cv.krioleventclient.models.SpinnerModel;
import pritatia.cv.krioleventclient.models.Ticket;
import pritatia.cv.krioleventclient.models.TicketSoldViewModel;
import pritatia.cv.krioleventclient.models.Utilizador;
import pritatia.cv.krioleventclient.utilities.DbAdapter;
import pritatia.cv.krioleventclient.utilities.EstadoRealizationDate;
import pritatia.cv.krioleventclient.utilities.TipoBilhete;
import pritatia.cv.krioleventclient.utilities.UserSharedPreferenceManager;
import pritatia.cv.krioleventclient.utilities.VibraStaticValues;
import pritatia.cv.krioleventclient.utilities.VolleySingleton;

public class TicketDetailsActivity extends AppCompatActivity {

	private final static String TAG = "DetailsTicket";
	/**
	 * One spinner for every ticket row built by displayBilhetesDisponiveis, in table order,
	 * including sold-out rows whose spinner is never put on screen; the pay handler walks this
	 * whole list.
	 */
	public List<Spinner> spinnerList = null;
	/**
	 * Groups thousands and drops decimals using the default locale, so 2500 formats as "2,500"
	 * where the comma is the grouping sign.
	 */
	private NumberFormat _formatter = new DecimalFormat("#,###");
	private ProgressDialog _progressDialog;
	private ArrayList<Ticket> _tickets;
	private ArrayList<RealizationDate> _realizationDates;
	private Toolbar _toolbar = null;
	private Button _button_pagar = null;
	private TableLayout _table_datas;
	/**
	 * Set in onCreate from the stored event and reused for the reservations, the JSON body and the
	 * id passed back by goBack.
	 */
	private long _eventoId = 0;
	private DbAdapter _dbAdapter;
	/**
	 * Loaded once per creation, so the remaining and sold-out labels reflect sales known when the
	 * screen opened.
	 */
	private ArrayList<TicketSoldViewModel> _soldTickets;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_details);
		hideSystemUI();
		// Must precede the database reads below, since it creates and opens _dbAdapter.
		inicializeComponents();

		// The event comes from the local database, not from the launching intent.
		Evento _evento = _dbAdapter.getEvento();
		_eventoId = _evento.getId();

		setToolbar(_evento.getNome());

		ImageView flyer = findViewById(R.id.flyer_compra);
		String image_url = _evento.getFlyer();
		RequestOptions requestOptions = new RequestOptions()
				.centerCrop()
				.placeholder(R.drawable.logo_vibra_100)
				.error(R.drawable.logo_vibra_100);
		// The flyer file name from the database is appended to a fixed base path, and the logo is
		// shown both while loading and if loading fails.
		Glide.with(getApplicationContext()).load("https://www.eventhost.example/flyers/" + image_url)
				.apply(requestOptions)
				.into(flyer);

		// Fills spinnerList as a side effect, which the pay handler below depends on.
		displayBilhetesDisponiveis();

		_button_pagar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// onPause closes the adapter, so a tap after the screen returns to the foreground
				// would otherwise write to a closed database.
				if (!_dbAdapter.isOpen())
					_dbAdapter.open();

				// Each tap starts from empty reservations, so a tap after a refusal or after coming
				// back from the cart reserves and sends each chosen ticket once.
				_tickets.clear();
				_realizationDates.clear();
				_dbAdapter.deleteBilhesReservadosTableRecords();
				_dbAdapter.deleteRealizationDatesReservadosTableRecords();

				int length = spinnerList.size();

				for (int x = 0; x < length; x++) {

					Object object = spinnerList.get(x).getTag();

					SelectedTicketViewModel model = (SelectedTicketViewModel) object;

					// Assumes each spinner item's text is a plain integer, which holds because
					// spinnerQuantity labels every SpinnerModel with String.valueOf of its count.
					int selectedQuantity = Integer.valueOf(spinnerList.get(x).getSelectedItem().toString());

					// Rows left at 0, including hidden sold-out spinners and disabled ones on
					// cancelled dates, are skipped, so only chosen tickets are reserved.
					if (selectedQuantity > 0) {
						Ticket bilhete = new Ticket();
						bilhete.setId(model.getTicketId());
						bilhete.setRealizationDateId(model.getDateId());
						bilhete.setQuantity(selectedQuantity);
						bilhete.setPrice(model.getPrice());
						bilhete.setNome(model.getNome());
						bilhete.setTipo(model.getTipo());
						bilhete.setEventuId(_eventoId);

						RealizationDate _date = new RealizationDate();
						_date.setId(model.getDateId());
						_date.setEventoId(_eventoId);

						// One date entry is added per chosen ticket, so two tickets on the same
						// date yield two entries with the same id.
						_realizationDates.add(_date);
						_tickets.add(bilhete);

						// Zeros and nulls fill the reservation fields this screen does not know;
						// only id, name, date, quantity, price and type come from the row.
						_dbAdapter.addTicketsReservados(model.getTicketId(), model.getNome(), model.getDateId(), selectedQuantity,
								0, null,
								model.getPrice(), 0, model.getTipo());

						_dbAdapter.addRealizationDatesReservados(model.getDateId(), null, null, 0, 0, null,
								null, null, _eventoId, 0, 0);
					}
				}

				// The go or no-go decision reads the reservation table back rather than the size
				// of _tickets.
				int quantity = _dbAdapter.getNumberOfTicketsReservados();

				if (quantity > 0) {
					checkTicketAvailability();
				} else {
					Snackbar snackbar = Snackbar
							.make(findViewById(android.R.id.content),
									"Escolha a quantidade de bilhete antes de continuar.",
									Snackbar.LENGTH_LONG);
					snackbar.show();
				}
			}
		});
	}

	/**
	 * Sticky immersive mode lets a swipe show the bars briefly, after which they hide again
	 * without the app reapplying the flags.
	 */
	private void hideSystemUI() {
		//Hide the status bar.
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	//Set the event's full screen
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplies the flags whenever the window regains focus, since they can be lost while
		// another window, such as the progress dialog, has focus.
		if (hasFocus) {
			hideSystemUI();
		}
	}

	/**
	 * The toolbar's up arrow goes through goBack, which reopens the event details with the event
	 * id instead of only closing this screen.
	 */
	private void setToolbar(String nomeEvento) {

		setSupportActionBar(_toolbar);
		getSupportActionBar().setTitle(nomeEvento);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
	}

	/**
	 * Creates the dialog, lists and views and opens the database; the empty _soldTickets list made
	 * here is replaced by the database list a few lines later.
	 */
	private void inicializeComponents() {
		_progressDialog = new ProgressDialog(this);
		// The dialog cannot be dismissed by the user, so it stays up until a response or error
		// listener hides it.
		_progressDialog.setCancelable(false);
		_tickets = new ArrayList<>();
		_realizationDates = new ArrayList<>();
		_soldTickets = new ArrayList<>();
		_table_datas = findViewById(R.id.table_datas);
		_button_pagar = findViewById(R.id.button_pagar_agora);
		_toolbar = findViewById(R.id.toolbar_vibra);

		_dbAdapter = new DbAdapter(this);
		_dbAdapter.open();

		_soldTickets = _dbAdapter.getBilheteVendidos();

		// Each visit starts with empty reservation tables; each pay tap empties them again.
		_dbAdapter.deleteBilhesReservadosTableRecords();
		_dbAdapter.deleteRealizationDatesReservadosTableRecords();

		spinnerList = new ArrayList<>();
		spinnerList.clear();
	}

	/**
	 * For each date, adds a separator (except before the first), a date row, a place row and a
	 * nested table holding a header plus one row per ticket whose date id matches; tickets
	 * matching no date are never shown.
	 */
	private void displayBilhetesDisponiveis() {

		// getDimension returns pixels, which is why the place text size below uses
		// COMPLEX_UNIT_PX.
		int textSize_12 = (int) getResources().getDimension(R.dimen.tamanho_12);

		Context context = getApplicationContext();

		//parametros da tabela
		TableLayout.LayoutParams tableParamsData = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f); // por % do parent
		TableRow.LayoutParams rowParamsData = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f); // por % do parent
		TableLayout.LayoutParams tableParamsBilhete = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams rowParamsBilhete = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f); // por % do parent
		TableLayout.LayoutParams tableParamsQuantidade = new TableLayout.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f); // por % do parent
		TableRow.LayoutParams rowParamsQty = new TableRow.LayoutParams(150, TableRow.LayoutParams.WRAP_CONTENT, 0.0f);
		TableRow.LayoutParams rowParamsQuantity = new TableRow.LayoutParams(150, TableRow.LayoutParams.WRAP_CONTENT, 0.0f);
		TableRow.LayoutParams rowParamsPrice = new TableRow.LayoutParams(150, TableRow.LayoutParams.WRAP_CONTENT, 0.0f);

		rowParamsQuantity.setMargins(10, 15, 0, 15);
		rowParamsQty.setMargins(10, 0, 0, 15);
		rowParamsPrice.setMargins(10, 15, 0, 15);

		List<Ticket> ticketList = _dbAdapter.getTickets();
		List<RealizationDate> realizationDatesList = _dbAdapter.getRealizationDates();
		int numberOfTickets = ticketList.size();
		int numberOfRealDates = realizationDatesList.size();

		for (int i = 0; i < numberOfRealDates; i++) {

			RealizationDate dataRealizacao = realizationDatesList.get(i);

			int dataStatus = dataRealizacao.getStatus();
			long dateId = dataRealizacao.getId();

			// Adds a white separator before every date but the first, so each date is set apart.
			if (i > 0) {
				View view = new View(context);
				view.setBackgroundResource(R.color.colorWhite);
				view.setMinimumHeight(5);
				view.setPadding(0, 20, 0, 20);
				TableLayout.LayoutParams viewParams = new TableLayout.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f); // por % do parent
				viewParams.setMargins(0, 20, 0, 20);
				view.setLayoutParams(viewParams);
				_table_datas.addView(view);
			}

			TableRow rowRealizationDate = new TableRow(context);

			TableRow rowLugar = new TableRow(context);

			//Definir cada TextView com data de realizacao
			TextView columnData = new TextView(context);
			String _dataRealizacao = dataRealizacao.getStartDate();

			// Daily dates show a range, giving "<start> A <end>" before the hours are appended.
			if (dataRealizacao.getPeriodicidade() == VibraStaticValues.DIARIO) {
				_dataRealizacao = _dataRealizacao + " A " + dataRealizacao.getDataFim();
			}

			_dataRealizacao = _dataRealizacao + "     " + dataRealizacao.getStartHour() + " — " + dataRealizacao.getEndHour();

			// Cancelled dates get a red, smaller label with a suffix; their spinners are also
			// disabled further down.
			if (EstadoRealizationDate.Cancelado == dataStatus) {
				_dataRealizacao = _dataRealizacao + " (Cancel.)";
				columnData.setTextColor(Color.RED);
				columnData.setTextSize(12);
			} else {
				columnData.setTextColor(Color.BLACK);
			}

			columnData.setTypeface(null, Typeface.BOLD);
			columnData.setAllCaps(true);
			columnData.setText(_dataRealizacao);
			columnData.setLayoutParams(rowParamsData);

			//Definir cada TextView com Lugar do Evento
			TextView columnLugar = new TextView(context);
			columnLugar.setAllCaps(true);
			columnLugar.setTextColor(getResources().getColor(R.color.colorRedGray));
			columnLugar.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize_12);
			columnLugar.setPadding(10, 20, 0, 0);
			columnLugar.setText(realizationDatesList.get(i).getLugar());
			columnLugar.setLayoutParams(rowParamsData);

			//Juntar as colunas a uma linha
			rowRealizationDate.addView(columnData);

			rowLugar.addView(columnLugar);

			rowLugar.setLayoutParams(tableParamsData);
			rowRealizationDate.setLayoutParams(tableParamsData);

			//Juntar a linha a tabela
			_table_datas.addView(rowRealizationDate);
			_table_datas.addView(rowLugar);

			//CABECALHO da tabela
			TableRow rowTicket = new TableRow(context);
			TableLayout tableLayoutTicket = new TableLayout(context);

			TableRow rowTicketHeader = new TableRow(context);

			//Define Nome Bilhete
			TextView headerNome = new TextView(context);
			headerNome.setTypeface(null, Typeface.BOLD);
			headerNome.setText("BILHETE");
			headerNome.setTextColor(Color.BLACK);
			// The 0.6, 0.2 and 0.2 weights match the weights of the data rows so header and
			// columns line up.
			TableRow.LayoutParams paramsNomeBilhete = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.6f);
			headerNome.setLayoutParams(paramsNomeBilhete);

			//Definir Preco Bilhete
			TextView headerPrice;
			TableRow.LayoutParams rowParamsPreco = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f);
			rowParamsPreco.setMargins(0, 0, 8, 0);

			headerPrice = new TextView(context);
			headerPrice.setTypeface(null, Typeface.BOLD);
			headerPrice.setText("PREÇO");
			headerPrice.setTextColor(Color.BLACK);
			headerPrice.setGravity(Gravity.RIGHT);
			headerPrice.setLayoutParams(rowParamsPreco);

			//Definir Quantidade
			TextView headerQty = new TextView(context);
			headerQty.setGravity(Gravity.CENTER);
			headerQty.setTypeface(null, Typeface.BOLD);
			headerQty.setText("QTD");
			headerQty.setTextColor(Color.BLACK);

			TableRow.LayoutParams paramsQuantity = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f);
			headerQty.setLayoutParams(paramsQuantity);

			rowTicketHeader.setLayoutParams(tableParamsBilhete);

			//Juntar textviews a linha do cabeçalho
			rowTicketHeader.addView(headerNome);
			rowTicketHeader.addView(headerPrice);
			rowTicketHeader.addView(headerQty);

			//Juntar rowTicketHeader na tabela
			tableLayoutTicket.addView(rowTicketHeader);

			for (int j = 0; j < numberOfTickets; j++) {

				final Ticket ticket = ticketList.get(j);

				// Matches tickets to the current date by id; each date scans the full ticket list.
				if (ticket.getRealizationDateId() == dateId) {

					//Definir LinearLayout para o Nome do bilhete e sua descricao
					LinearLayout.LayoutParams params;
					TableRow.LayoutParams linearParams;

					TableRow rowTicketData = new TableRow(context);
					LinearLayout linearLayout = new LinearLayout(context);
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.6f);
					linearParams.topMargin = 15;
					linearParams.bottomMargin = 15;
					linearLayout.setLayoutParams(linearParams);

					//Definir TEXTVIEW NOME do bilhete
					TextView nomeTicket = new TextView(context);
					nomeTicket.setTextColor(Color.BLACK);
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					nomeTicket.setLayoutParams(params);

					nomeTicket.setPadding(0, 5, 0, 5);

					//Definir TEXTVIEW DESCRICAO do bilhete
					TextView descriptionTicket = new TextView(context);
					descriptionTicket.setTextColor(getResources().getColor(R.color.colorRedGray));
					descriptionTicket.setTextSize(14);
					descriptionTicket.setText(ticketList.get(j).getDescription());
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					descriptionTicket.setLayoutParams(params);

					boolean esgotado = false;

					String nome_ticket = ticket.getNome();

					// Remaining and sold-out checks run only for active dates, so tickets of any
					// other status never show a count or the sold-out label.
					if (dataStatus == EstadoRealizationDate.Activo) {

						for (int x = 0; x < _soldTickets.size(); x++) {

							if (_soldTickets.get(x).getIdTicket() == ticket.getId()) {

								// For example, capacity 100 with 95 sold and an alert limit of 10
								// gives 5, shown as "(Resta: 5)"; with 100 sold it gives 0, so no
								// suffix appears and the row is marked sold out.
								int restante = ticket.getQuantity() - _soldTickets.get(x).getQuantity();

								if (restante <= ticket.getAlertLimite() && restante > 0) {
									nome_ticket = nome_ticket + " (Resta: " + restante + ")";
								}

								// Each sold entry with this ticket id is compared on its own;
								// quantities from several entries are not summed.
								if (_soldTickets.get(x).getQuantity() >= ticket.getQuantity()) {
									esgotado = true;
									nomeTicket.setPadding(0, 0, 0, 5);
									break;
								}
							}
						}

					}

					nomeTicket.setText(nome_ticket);
					TableRow.LayoutParams rowParamsEsgotado = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f);
					rowParamsEsgotado.setMargins(10, 5, 0, 15);

					TextView esgotadoTicket = new TextView(context);
					esgotadoTicket.setTextColor(getResources().getColor(R.color.colorRed));
					esgotadoTicket.setGravity(Gravity.CENTER);
					esgotadoTicket.setText("Esgot.");
					esgotadoTicket.setLayoutParams(rowParamsEsgotado);

					//Definir TEXTVIEW PRECO do bilhete
					TextView precoTicket = new TextView(context);
					precoTicket.setGravity(Gravity.RIGHT);

					precoTicket.setTextColor(Color.BLACK);

					TableRow.LayoutParams paramsPreco = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f);
					paramsPreco.setMargins(0, 5, 8, 0);
					precoTicket.setLayoutParams(paramsPreco);

					final double preco = ticket.getPrice();

					// A price of exactly 0 is shown as free instead of a formatted amount.
					if (preco == 0) {
						precoTicket.setText("Grátis");
					} else {
						// For example, 1500 becomes "1,500$00" with the locale's grouping sign.
						precoTicket.setText(_formatter.format(preco) + "$00");
					}

					int maxAllowed = ticket.getMaxAllowed();
					final long id = ticket.getId();
					final long realizationDateId = ticket.getRealizationDateId();
					final String nome = ticket.getNome();
					final int tipo = ticket.getTipo();

					//Definir Spinner (menu Dropdown)
					final Spinner spinner = spinnerQuantity(maxAllowed, id, realizationDateId, preco, nome, tipo);
					spinner.setGravity(Gravity.CENTER);

					// A disabled spinner stays on its first item, 0, so the pay handler skips it.
					if (EstadoRealizationDate.Cancelado == dataStatus) {
						spinner.setEnabled(false);
					}

					TableRow.LayoutParams paramsSpinnerQuantity = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f);
					paramsSpinnerQuantity.setMargins(2, 5, 0, 0);
					spinner.setLayoutParams(paramsSpinnerQuantity);

					//Juntar nome e descricao do bilhete no linear layout
					linearLayout.addView(nomeTicket);
					linearLayout.addView(descriptionTicket);

					//Juntar linear layout na nova linha
					rowTicketData.addView(linearLayout);

					//Juntar Preco do bilhete a linha
					rowTicketData.addView(precoTicket);

					// Sold-out rows get the label in the third column instead of the spinner, so
					// the user cannot pick a quantity for them.
					if (esgotado) {

						//Juntar texto de esgotado ao row
						rowTicketData.addView(esgotadoTicket);
					} else {

						//Juntar Spinner a linha
						rowTicketData.addView(spinner);
					}

					rowTicketData.setLayoutParams(tableParamsBilhete);

					//Juntar a dynamicRow a tabela
					tableLayoutTicket.addView(rowTicketData);
				}
			}

			tableLayoutTicket.setPadding(0, 30, 0, 5);

			rowTicket.setLayoutParams(tableParamsBilhete);
			tableLayoutTicket.setLayoutParams(rowParamsBilhete);

			rowTicket.addView(tableLayoutTicket);

			//Juntar a tabela ticket a tabela_datas
			_table_datas.addView(rowTicket);
		}
	}

	/**
	 * Builds a dropdown whose tag carries the ticket's id, date, price, name, limit and type for
	 * the pay handler, and adds it to spinnerList. Individual tickets offer every count from 0 to
	 * the limit, so a limit of 4 gives 0,1,2,3,4. Package tickets offer only 0 or the full limit.
	 * Any other type gets an empty list.
	 */
	private Spinner spinnerQuantity(int maxTicketAllowed, long ticketId, long dateId, double price, String nome, int tipo) {

		Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);

		spinner.setPopupBackgroundResource(R.drawable.spinner_background2);
		spinner.setBackgroundResource(R.drawable.spinner_background2);

		List<SpinnerModel> spinnerData = new ArrayList<>();

		SelectedTicketViewModel selectedTicket = new SelectedTicketViewModel();
		selectedTicket.setId(ticketId);
		selectedTicket.setDateId(dateId);
		// The same ticket id is stored both as the model id and as the ticket id.
		selectedTicket.setTicketId(ticketId);
		selectedTicket.setPrice(price);
		selectedTicket.setNome(nome);
		selectedTicket.setMaxAllowed(maxTicketAllowed);
		selectedTicket.setTipo(tipo);

		spinner.setTag(selectedTicket);
		spinner.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

		if (tipo == TipoBilhete.INDIVIDUAL) {

			for (int i = 0; i <= maxTicketAllowed; i++) {

				spinnerData.add(new SpinnerModel(i, String.valueOf(i)));
			}
		} else if (tipo == TipoBilhete.PACOTE) {

			spinnerData.add(new SpinnerModel(0, String.valueOf(0)));
			spinnerData.add(new SpinnerModel(maxTicketAllowed, String.valueOf(maxTicketAllowed)));
		}

		ArrayAdapter<SpinnerModel> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerData);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);

		spinnerList.add(spinner);

		return spinner;
	}

	/**
	 * Sends nothing if no ticket was chosen. Otherwise it posts a body with a Shipping object
	 * (user and event), a Ticket array and a RealizationDate array, shows the dialog and enqueues
	 * a request whose listeners hide it again.
	 */
	private void checkTicketAvailability() {

		if (_tickets.size() == 0) {
			return;
		}

		// The user id comes from shared preferences and is sent in both Shipping and each date
		// entry.
		Utilizador user = UserSharedPreferenceManager.getInstance(this).getUser();
		int userId = user.getId();

		// Cria o objecto JSON a ser enviado para o Servidor (em formato JSON)
		JSONObject obj = new JSONObject();

		try {

			JSONObject objectShiping = new JSONObject();
			objectShiping.put("UserId", userId);
			objectShiping.put("EventoId", _eventoId);
			obj.put("Shipping", objectShiping);

			JSONArray arrayTickets = new JSONArray();

			for (Ticket ticket : _tickets) {

				JSONObject objectTicket = new JSONObject();
				objectTicket.put("Id", ticket.getId());
				objectTicket.put("RealizationDateId", ticket.getRealizationDateId());
				objectTicket.put("EventuId", ticket.getEventuId());
				objectTicket.put("Quantity", ticket.getQuantity());
				objectTicket.put("UnitPrice", ticket.getPrice());

				arrayTickets.put(objectTicket);
			}

			obj.put("Ticket", arrayTickets);

			JSONArray arrayRealDates = new JSONArray();

			for (RealizationDate realizationDate : _realizationDates) {

				JSONObject objectDates = new JSONObject();
				objectDates.put("Id", realizationDate.getId());
				objectDates.put("EventuId", realizationDate.getEventoId());
				objectDates.put("UtilizadorId", userId);
				// Every date is sent as not having numbered seating.
				objectDates.put("AssentoNumerado", false);

				arrayRealDates.put(objectDates);
			}

			obj.put("RealizationDate", arrayRealDates);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		_progressDialog.setMessage("Verificar quantidade de bilhetes...");
		// Shown before the request is queued; both the success and error listeners dismiss it.
		showDialog();

		// A timeout of five times Volley's default, one retry and a backoff multiplier of 1.
		RetryPolicy mRetryPolicy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 5, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

		String url = "https://www.eventhost.example/api/CheckTicketAvailability/post";

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url,
				obj, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				hideDialog();
				try {

					// A reply without a boolean "success" throws here and ends in the generic
					// error toast below.
					boolean success = response.getBoolean("success");

					if (success) {

						// This screen is not finished, so back from the cart returns here, and the
						// next tap clears the reservations first.
						Intent intent = new Intent(getApplicationContext(), CartActivity.class);

						startActivity(intent);

					} else {

						String errorMessage = response.getString("message");

						// The server message may contain HTML markup or entities, so it is
						// converted to plain text before the toast.
						String decodedMessage = Html.fromHtml(errorMessage).toString();

						Toast.makeText(getApplicationContext(), decodedMessage, Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();
				}
			}
		},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						hideDialog();

						// Every failure shows the toast; only a ServerError whose body parses as a
						// JSON object is also forwarded to ErroService with code 0.
						Toast.makeText(getApplicationContext(), "Vibra encontrou um erro. Tente novamente!", Toast.LENGTH_LONG).show();

						NetworkResponse response = error.networkResponse;
						if (error instanceof ServerError && response != null) {
							try {
								// Decodes the body with the charset from the response headers,
								// falling back to utf-8.
								String res = new String(response.data,
										HttpHeaderParser.parseCharset(response.headers, "utf-8"));

								JSONObject obj = new JSONObject(res);

								ErroService.getInstance(getApplicationContext()).sendError(String.valueOf(obj), 0);

							} catch (UnsupportedEncodingException e1) {
								// Couldn't properly decode data to string
								e1.printStackTrace();
							} catch (JSONException e2) {
								// returned data is not JSONObject?
								e2.printStackTrace();
							}
						}
					}
				})
				//Passar JSON no HEADER
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				params.put("Content-Type", "application/json; charset=utf-8");
				return params;
			}
		};

		RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
		// The retry policy is set before the request enters the shared queue, so it applies from
		// the first attempt.
		jsonObjectRequest.setRetryPolicy(mRetryPolicy);
		requestQueue.add(jsonObjectRequest);

	}

	/**
	 * Opens the event details for the same event, passing its id under "ID", and finishes this
	 * screen so it does not stay beneath.
	 */
	private void goBack() {
		Bundle extras = new Bundle();
		extras.putLong("ID", _eventoId);
		Intent intent = new Intent(getApplicationContext(), DetailsActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Clears the spinners and closes the database before going back to the event details.
		super.onBackPressed();
		spinnerList.clear();
		_dbAdapter.close();
		goBack();
	}

	@Override
	protected void onDestroy() {
		// Releases the spinner references and closes the database when the activity is destroyed.
		super.onDestroy();
		spinnerList.clear();
		_dbAdapter.close();
		finish();
	}

	@Override
	public void onPause() {
		// Closing here is why the pay handler reopens the adapter before writing.
		super.onPause();
		_dbAdapter.close();
	}

	private void showDialog() {
		// Showing only when hidden keeps a repeated call from stacking a second show on the same
		// dialog.
		if (!_progressDialog.isShowing())
			_progressDialog.show();
	}

	private void hideDialog() {
		// Dismissing only when showing lets both listeners call this without checking state first.
		if (_progressDialog.isShowing())
			_progressDialog.dismiss();
	}

}
